/*
 * Describes the CancelledJobs table for content resolver calls: its URI, column names that match
 * the table UsersDatabaseHelper creates, and helpers that build and read item URIs.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class CancelledJobsContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/CancelledJobs");

    /**
     * A cursor queried with this projection yields jobId at index 0 and efrId at index 3;
     * BaseColumns._ID is not included.
     */
    public static final String[] projectionColumns = new String[]{
            CancelledJobsColumns.JOB_ID,
            CancelledJobsColumns.DATE,
            CancelledJobsColumns.CLIENT_ID,
            CancelledJobsColumns.EFR_ID

    };

    public static class CancelledJobsColumns implements BaseColumns {

        public static final String EFR_ID = "efrId";

        public static final String JOB_ID = "jobId";

        public static final String DATE = "date";

        public static final String CLIENT_ID = "clientId";

        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("CancelledJobs")
                .build();

        public static Uri buildPathUri(String path) {
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }

        /**
         * Reads path segment 1. For .../CancelledJobs/42, with no segments in the base URI, that
         * gives 42; a URI with fewer than two segments throws IndexOutOfBoundsException.
         */
        public static String extractId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
