/*
 * Names the OfflineInspection table for provider calls: its URI, three columns matching the table
 * UsersDatabaseHelper creates, and a builder for child URIs. Unlike the job tables, it has no
 * efrId column.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class OfflineInspectionContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/OfflineInspection");

    /**
     * The table declares all three columns NOT NULL, so SQLite rejects a row that is missing
     * jobId, clientId or imagePath.
     */
    public static final String[] projectionColumns = new String[] {
            OfflineInspectionColumns.JOB_ID,
            OfflineInspectionColumns.CLIENT_ID,
            OfflineInspectionColumns.IMAGE_PATH
    };

    public static class OfflineInspectionColumns implements BaseColumns {

        public static final String JOB_ID = "jobId";
        public static final String CLIENT_ID = "clientId";
        public static final String IMAGE_PATH = "imagePath";

        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("OfflineInspection")
                .build();

        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }
    }
}
