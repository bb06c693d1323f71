/*
 * Describes the CompletedJobs table: a URI for the whole table, four column names matching the
 * CompletedJobs schema in UsersDatabaseHelper, and helpers to build and parse per-item URIs.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class CompletedJobsContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/CompletedJobs");

    public static final String[] projectionColumns = new String[]{
            CompletedJobsColumns.JOB_ID,
            CompletedJobsColumns.DATE,
            CompletedJobsColumns.CLIENT_ID,
            CompletedJobsColumns.EFR_ID

    };

    public static class CompletedJobsColumns implements BaseColumns {

        public static final String EFR_ID = "efrId";

        public static final String JOB_ID = "jobId";

        public static final String DATE = "date";

        public static final String CLIENT_ID = "clientId";

        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("CompletedJobs")
                .build();

        /**
         * The argument is appended without encoding, so buildPathUri("42") ends in
         * /CompletedJobs/42, and reserved characters must already be encoded.
         */
        public static Uri buildPathUri(String path) {
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }

        /**
         * Returns path segment 1, the item after CompletedJobs when the base URI has no path;
         * shorter paths throw IndexOutOfBoundsException.
         */
        public static String extractId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
