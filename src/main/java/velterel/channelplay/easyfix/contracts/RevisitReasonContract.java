/*
 * Names the RevisitReason table for provider calls: its URI, three column names matching the table
 * UsersDatabaseHelper creates, and a child-URI builder. Its columns are the same as
 * OfflineInspection's.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class RevisitReasonContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/RevisitReason");

    /**
     * All three columns are NOT NULL in the schema, and none is unique, so the same jobId and
     * imagePath pair can be stored twice.
     */
    public static final String[] projectionColumns = new String[] {
            RevisitReasonContract.RevisitReasonColumns.JOB_ID,
            RevisitReasonContract.RevisitReasonColumns.CLIENT_ID,
            RevisitReasonContract.RevisitReasonColumns.IMAGE_PATH
    };

    public static class RevisitReasonColumns implements BaseColumns {

        public static final String JOB_ID = "jobId";
        public static final String CLIENT_ID = "clientId";
        public static final String IMAGE_PATH = "imagePath";

        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("RevisitReason")
                .build();

        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }
    }
}
