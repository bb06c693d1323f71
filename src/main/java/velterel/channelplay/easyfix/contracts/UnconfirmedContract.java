/*
 * Defines the names used to reach the Unconfirmed table through the provider: a content URI, a
 * 22-column projection and the column constants. The constants match the Unconfirmed CREATE TABLE
 * in UsersDatabaseHelper, where every column is TEXT NOT NULL. Item URIs come from buildPathUri,
 * since tableUri is private, and extractId reads the id segment back.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class UnconfirmedContract {

    /**
     * Joins the base URI string and /Unconfirmed directly, whereas tableUri adds the same segment
     * with Uri.Builder.
     */
    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/Unconfirmed");

    /**
     * A cursor using this projection puts jobId at index 0 and latLng at index 13, while latLng is
     * the last column in the table; _ID is absent.
     */
    public static final String[] projectionColumns = new String[] {
            UnconfirmedColumns.JOB_ID,
            UnconfirmedColumns.DATE,
            UnconfirmedColumns.CREATED_ON,
            UnconfirmedColumns.SERVICE,
            UnconfirmedColumns.DESCRIPTION,
            UnconfirmedColumns.JOB_STATUS,
            UnconfirmedColumns.REQUESTED_BY,
            UnconfirmedColumns.COST,
            UnconfirmedColumns.RATING,
            UnconfirmedColumns.NAME,
            UnconfirmedColumns.ADDRESS,
            UnconfirmedColumns.PHONE_NUMBER,
            UnconfirmedColumns.CUSTOMER_ID,
            UnconfirmedColumns.LAT_LNG,
            UnconfirmedColumns.COLLECTED_BY,
            UnconfirmedColumns.SERVICES,
            UnconfirmedColumns.CLIENT_ID,
            UnconfirmedColumns.EFR_ID,
            UnconfirmedColumns.ETA_STATUS,
            UnconfirmedColumns.CURRENT_STATUS,
            UnconfirmedColumns.INSPECTION_FLAG,
            UnconfirmedColumns.SERVICE_TYPE_TOOL_NAMES
    };

    public static class UnconfirmedColumns implements BaseColumns {

        private static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("Unconfirmed")
                .build();

        /**
         * Every column is NOT NULL, so an insert must supply all 22 names; a ContentValues missing
         * one, such as latLng, fails with a constraint error.
         */
        public static final String JOB_ID = "jobId";
        public static final String DATE = "date";
        public static final String CREATED_ON = "createdOn";
        public static final String SERVICE = "service";
        public static final String DESCRIPTION = "description";
        public static final String JOB_STATUS = "jobStatus";
        public static final String REQUESTED_BY = "requestedBy";
        public static final String COST = "cost";
        public static final String RATING = "rating";
        public static final String NAME = "name";
        public static final String ADDRESS = "address";
        public static final String PHONE_NUMBER = "phoneNumber";
        public static final String CUSTOMER_ID = "customerId";
        public static final String LAT_LNG = "latLng";
        public static final String COLLECTED_BY = "collectedBy";
        public static final String SERVICES = "services";
        public static final String CLIENT_ID = "clientId";
        public static final String EFR_ID = "efrId";
        public static final String ETA_STATUS = "etaStatus";
        public static final String CURRENT_STATUS = "currentStatus";
        public static final String INSPECTION_FLAG = "inspectionFlag";
        public static final String SERVICE_TYPE_TOOL_NAMES = "serviceTypeToolNames";

        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }

        /**
         * Returns segment 1, for example 55 for .../Unconfirmed/55 when the base URI has no path
         * segments; with fewer than two segments it throws IndexOutOfBoundsException.
         */
        public static String extractId(Uri uri){
            return uri.getPathSegments().get(1);
        }
    }
}
