/*
 * Names the OfflineStorage table for provider calls: its URI, eight column names and a child-URI
 * builder. The names match the OfflineStorage schema in UsersDatabaseHelper, where only jobId,
 * clientId, efrId and checkStatus are NOT NULL.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class OfflineStorageContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/OfflineStorage");

    /**
     * The columns checkOutObject, imagePath, checkInTime and checkOutTime have no declared type
     * and allow null, so reading them can return null or values of any storage class.
     */
    public static final String[] projectionColumns = new String[] {
            OfflineStorageColumns.JOB_ID,
            OfflineStorageColumns.CHECK_STATUS,
            OfflineStorageColumns.CHECKOUT_OBJECT,
            OfflineStorageColumns.CLIENT_ID,
            OfflineStorageColumns.EFR_ID,
            OfflineStorageColumns.IMAGE_PATH,
            OfflineStorageColumns.CHECK_IN_TIME,
            OfflineStorageColumns.CHECK_OUT_TIME
    };

    public static class OfflineStorageColumns implements BaseColumns {

        public static final String JOB_ID = "jobId";
        public static final String CHECK_STATUS = "checkStatus";
        public static final String CHECKOUT_OBJECT = "checkOutObject";
        public static final String CLIENT_ID = "clientId";
        public static final String EFR_ID = "efrId";
        public static final String IMAGE_PATH = "imagePath";
        public static final String CHECK_IN_TIME= "checkInTime";
        public static final String CHECK_OUT_TIME = "checkOutTime";

        /**
         * This public tableUri and the outer contentUri both add OfflineStorage under the base
         * URI, one through Uri.Builder and one through string concatenation.
         */
        public static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("OfflineStorage")
                .build();

        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }
    }
}
