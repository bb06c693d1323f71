/*
 * Defines the names used to query the JobDetails table through the provider: a table URI, a
 * 22-entry projection and the column-name constants. The constants match the 22 columns of the
 * JobDetails CREATE TABLE in UsersDatabaseHelper one for one, though the projection lists them in
 * a different order from the table. Child URIs come only from buildPathUri, since the inner table
 * URI is private.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class JobDetailsContract {

    /**
     * Built by string concatenation, while the inner tableUri is built with Uri.Builder; both
     * append JobDetails to the same base.
     */
    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/JobDetails");

    /**
     * Cursor column positions follow this array, not the table: jobId is index 0, latLng index 13
     * and serviceTypeToolNames index 21; _ID is not listed.
     */
    public static final String[] projectionColumns = new String[] {
            JobDetailsColumns.JOB_ID,
            JobDetailsColumns.DATE,
            JobDetailsColumns.CREATED_ON,
            JobDetailsColumns.SERVICE,
            JobDetailsColumns.DESCRIPTION,
            JobDetailsColumns.JOB_STATUS,
            JobDetailsColumns.REQUESTED_BY,
            JobDetailsColumns.COST,
            JobDetailsColumns.RATING,
            JobDetailsColumns.NAME,
            JobDetailsColumns.ADDRESS,
            JobDetailsColumns.PHONE_NUMBER,
            JobDetailsColumns.CUSTOMER_ID,
            JobDetailsColumns.LAT_LNG,
            JobDetailsColumns.COLLECTED_BY,
            JobDetailsColumns.SERVICES,
            JobDetailsColumns.CLIENT_ID,
            JobDetailsColumns.EFR_ID,
            JobDetailsColumns.ETA_STATUS,
            JobDetailsColumns.CURRENT_STATUS,
            JobDetailsColumns.INSPECTION_FLAG,
            JobDetailsColumns.SERVICE_TYPE_TOOL_NAMES
    };

    public static class JobDetailsColumns implements BaseColumns {

        /**
         * Private, so callers reach it only through buildPathUri; this column class has no
         * extractId.
         */
        private static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("JobDetails")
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
         * Appends path unencoded; buildPathUri("42") gives the JobDetails URI followed by /42.
         */
        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }
    }
}
