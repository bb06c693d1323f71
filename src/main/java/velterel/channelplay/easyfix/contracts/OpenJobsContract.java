/*
 * Describes the OpenJobs table: the table URI, the four column names used by the OpenJobs schema
 * in UsersDatabaseHelper, and helpers to build and parse item URIs.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class OpenJobsContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
    "/OpenJobs");

    /**
     * Projection order sets cursor indices: jobId 0, date 1, clientId 2, efrId 3. The table order
     * is different: efrId, jobId, clientId, date.
     */
    public static final String[] projectionColumns = new String[]{
            OpenJobsColumns.JOB_ID,
            OpenJobsColumns.DATE,
            OpenJobsColumns.CLIENT_ID,
            OpenJobsColumns.EFR_ID

    };

    public static class OpenJobsColumns implements BaseColumns {

        public static final String EFR_ID = "efrId";

        public static final String JOB_ID = "jobId";

        public static final String DATE = "date";

        public static final String CLIENT_ID = "clientId";

        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("OpenJobs")
                .build();

        public static Uri buildPathUri(String path) {
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }

        /**
         * Takes path segment 1, which is the item id only when the base URI has no path of its
         * own; shorter paths throw.
         */
        public static String extractId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
