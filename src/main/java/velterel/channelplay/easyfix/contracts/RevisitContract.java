/*
 * Defines the names for the Revisit table: a content URI, a projection of all 22 columns and the
 * column constants, which match the Revisit CREATE TABLE in UsersDatabaseHelper. The column set is
 * the same as in JobDetails, Unconfirmed and UpComingJobs. The private tableUri is reached only
 * through buildPathUri, and extractId reads an item id back out of such a URI.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class RevisitContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/Revisit");

    /**
     * Cursor indices follow this order rather than the table's, which starts with efrId: here
     * jobId is 0, efrId 17 and serviceTypeToolNames 21.
     */
    public static final String[] projectionColumns = new String[] {
            RevisitColumns.JOB_ID,
            RevisitColumns.DATE,
            RevisitColumns.CREATED_ON,
            RevisitColumns.SERVICE,
            RevisitColumns.DESCRIPTION,
            RevisitColumns.JOB_STATUS,
            RevisitColumns.REQUESTED_BY,
            RevisitColumns.COST,
            RevisitColumns.RATING,
            RevisitColumns.NAME,
            RevisitColumns.ADDRESS,
            RevisitColumns.PHONE_NUMBER,
            RevisitColumns.CUSTOMER_ID,
            RevisitColumns.LAT_LNG,
            RevisitColumns.COLLECTED_BY,
            RevisitColumns.SERVICES,
            RevisitColumns.CLIENT_ID,
            RevisitColumns.EFR_ID,
            RevisitColumns.ETA_STATUS,
            RevisitColumns.CURRENT_STATUS,
            RevisitColumns.INSPECTION_FLAG,
            RevisitColumns.SERVICE_TYPE_TOOL_NAMES
    };

    public static class RevisitColumns implements BaseColumns{

        private static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("Revisit")
                .build();

        public static final String JOB_ID = "jobId";
        public static final String DATE = "date";
        public static final String CREATED_ON = "createdOn";
        public static final String SERVICE = "service";
        public static final String DESCRIPTION = "description";
        public static final String JOB_STATUS = "jobStatus";
        public static final String REQUESTED_BY = "requestedBy";
        public static final String COST = "cost";
        public static final String RATING = "rating";
        /**
         * The table stores cost as TEXT, as it does every column, so ordering by cost or rating
         * compares strings.
         */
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

        /**
         * Appends path unencoded, so a slash inside it adds more than one segment.
         */
        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }

        /**
         * Returns segment 1. For a path /Revisit/77 built by buildPathUri("77") that is 77,
         * provided the base URI has no segments; a URI without a second segment throws
         * IndexOutOfBoundsException.
         */
        public static String extractId(Uri uri){
            return uri.getPathSegments().get(1);
        }
    }
}
