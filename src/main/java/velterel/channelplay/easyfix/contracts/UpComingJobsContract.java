/*
 * Defines how UpComingJobs rows are addressed and read through the provider: a content URI, a
 * 22-column projection and matching column constants. The constants line up with the UpComingJobs
 * CREATE TABLE in UsersDatabaseHelper, the same column set used by JobDetails, Unconfirmed and
 * Revisit. Child URIs are built through buildPathUri and parsed with extractId.
 */
package velterel.channelplay.easyfix.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import velterel.channelplay.easyfix.providers.UserDetailsProvider;

public class UpComingJobsContract {

    public static final Uri contentUri = Uri.parse(UserDetailsProvider.CONTENT_URI.toString() +
            "/UpComingJobs");

    /**
     * Array order decides cursor indices: jobId 0, customerId 12, inspectionFlag 20. The table
     * order differs and starts with efrId.
     */
    public static final String[] projectionColumns = new String[] {
            UpComingJobsColumns.JOB_ID,
            UpComingJobsColumns.DATE,
            UpComingJobsColumns.CREATED_ON,
            UpComingJobsColumns.SERVICE,
            UpComingJobsColumns.DESCRIPTION,
            UpComingJobsColumns.JOB_STATUS,
            UpComingJobsColumns.REQUESTED_BY,
            UpComingJobsColumns.COST,
            UpComingJobsColumns.RATING,
            UpComingJobsColumns.NAME,
            UpComingJobsColumns.ADDRESS,
            UpComingJobsColumns.PHONE_NUMBER,
            UpComingJobsColumns.CUSTOMER_ID,
            UpComingJobsColumns.LAT_LNG,
            UpComingJobsColumns.COLLECTED_BY,
            UpComingJobsColumns.SERVICES,
            UpComingJobsColumns.CLIENT_ID,
            UpComingJobsColumns.EFR_ID,
            UpComingJobsColumns.ETA_STATUS,
            UpComingJobsColumns.CURRENT_STATUS,
            UpComingJobsColumns.INSPECTION_FLAG,
            UpComingJobsColumns.SERVICE_TYPE_TOOL_NAMES
    };

    public static class UpComingJobsColumns implements BaseColumns {

        /**
         * Private; outside code gets URIs under it only via buildPathUri, while contentUri gives
         * the same table path built by string joining.
         */
        private static final Uri tableUri = UserDetailsProvider.CONTENT_URI
                .buildUpon()
                .appendEncodedPath("UpComingJobs")
                .build();

        /**
         * No column is a primary key or UNIQUE in the table, so the same jobId can be stored in
         * more than one row.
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

        /**
         * path is appended unencoded; buildPathUri("9") ends in /UpComingJobs/9.
         */
        public static Uri buildPathUri(String path){
            return tableUri.buildUpon().appendEncodedPath(path).build();
        }

        /**
         * Reads path segment 1, which is the id only when the base URI has no segments; shorter
         * URIs throw IndexOutOfBoundsException.
         */
        public static String extractId(Uri uri){
            return uri.getPathSegments().get(1);
        }
    }
}
