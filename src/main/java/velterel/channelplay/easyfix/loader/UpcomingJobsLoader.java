/*
 * Reads one efrId's rows from the upcoming-jobs provider on a worker thread and turns each row
 * into a Job in date order. The list is kept so a restart can redeliver it without a new query. It
 * follows the same loader cycle as UnconfirmedJobsLoader. onStartLoading redelivers the cache and
 * calls forceLoad when needed, loadInBackground fills the list, and deliverResult stores it and
 * forwards it while started. onStopLoading and reset cancel work. The one cursor field is
 * reassigned by every load and closed by whichever step runs.
 */
package velterel.channelplay.easyfix.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.model.Job;

/**
 * Builds a list of Job from the upcoming-jobs rows whose efrId matches the one given to the
 * constructor.
 */
public class UpcomingJobsLoader extends androidx.loader.content.AsyncTaskLoader<List<Job>> {

    /**
     * The cached result. It is null until the first delivery and again after reset.
     */
    private List<Job> jobs;
    /**
     * One cursor per load; each loadInBackground call overwrites the reference.
     */
    private Cursor cursor;
    private final ContentResolver resolver;
    private final String efrId;

    public UpcomingJobsLoader(Context context, ContentResolver resolver, String efrId) {
        super(context);
        this.resolver = resolver;
        this.efrId = efrId;
    }

    @Override
    public void deliverResult(List<Job> jobs) {
        // Once reset, nobody receives the list. The cursor is closed, but the list is still cached
        // below.
        if (isReset() && jobs != null && cursor != null) {
            cursor.close();
        }
        // The previous list is held so it can be compared with the new one after the hand-off
        // below.
        List<Job> oldJobs = this.jobs;
        this.jobs = jobs;
        // Only a started loader forwards the list; a stopped one keeps it for onStartLoading.
        if (isStarted())  super.deliverResult(this.jobs);

        // At this point we can release the resources associated with 'oldJobs'
        // if needed; now that the new result is delivered we know that it is no longer in use.
        if ((oldJobs != null) & (oldJobs != jobs) & (cursor != null))
            cursor.close();
    }

    @Override
    public List<Job> loadInBackground() {
        List<Job> updatedJobs = new ArrayList<>();
        // efrId is bound as a selection argument, and rows come back ordered by datetime(date),
        // ascending unless stated otherwise.
        cursor = resolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns,
                "efrId = ? ", new String[]{efrId}, "datetime(date)");

        // A null cursor or a query with no rows yields an empty list, never null.
        if (cursor != null && cursor.moveToFirst()) {
            // The cursor already sits on the first row, so the body runs once before moveToNext
            // moves on, and the loop ends after the last row.
            do {
                // Every column name read here must be in UpComingJobsContract.projectionColumns,
                // or its index lookup fails.
                String jobId = cursor.getString(cursor.getColumnIndex("jobId"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String createdOn = cursor.getString(cursor.getColumnIndex("createdOn"));
                String service = cursor.getString(cursor.getColumnIndex("service"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String jobStatus = cursor.getString(cursor.getColumnIndex("jobStatus"));
                String requestedBy = cursor.getString(cursor.getColumnIndex("requestedBy"));
                String cost = cursor.getString(cursor.getColumnIndex("cost"));
                String rating = cursor.getString(cursor.getColumnIndex("rating"));
                // The column name fills the constructor's customerName slot, tenth in order, which
                // getCustomerName returns.
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                // The column phoneNumber fills the Job's phoneNumber slot, twelfth in the
                // constructor.
                String consumerPhoneNo = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                String customerId = cursor.getString(cursor.getColumnIndex("customerId"));
                String latLng = cursor.getString(cursor.getColumnIndex("latLng"));
                String collectedBy = cursor.getString(cursor.getColumnIndex("collectedBy"));
                String services = cursor.getString(cursor.getColumnIndex("services"));
                String clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                String etaStatus = cursor.getString(cursor.getColumnIndex("etaStatus"));
                String currentStatus = cursor.getString(cursor.getColumnIndex("currentStatus"));
                String inspectionFlag = cursor.getString(cursor.getColumnIndex("inspectionFlag"));
                String serviceTypeToolNames = cursor.getString(cursor.getColumnIndex("serviceTypeToolNames"));
                // All arguments are Strings, so a swap in this order still compiles; keep it
                // matching the Job constructor's parameter order.
                updatedJobs.add(new Job(jobId, date, createdOn, service, description, jobStatus, requestedBy, cost, rating, name, address,
                        consumerPhoneNo, customerId, latLng, collectedBy, services, clientId, etaStatus, currentStatus, inspectionFlag, serviceTypeToolNames));
            }
            while (cursor.moveToNext());
        }

        // Every row has been copied, so the cursor is closed before the next load replaces it.
        if (cursor != null) {
            cursor.close();
        }
        return updatedJobs;
    }

    @Override
    public void onCanceled(List<Job> data) {
        // The framework calls this in place of deliverResult for a cancelled load, so that list is
        // never shown, and the cursor is closed.
        super.onCanceled(data);
        if(cursor != null){
            cursor.close();
        }
    }

    @Override
    public void forceLoad() {
        // Delegates without change; the superclass starts a new background load.
        super.forceLoad();
    }

    @Override
    protected void onStartLoading() {
        // A cached list is passed to deliverResult before forceLoad() is considered, so an earlier result is handed
        // over first.
        if (jobs != null) deliverResult(jobs);
        // takeContentChanged clears the pending-change flag as it reads it, so each change causes
        // at most one reload.
        if (takeContentChanged() || jobs == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // cancelLoad asks the running background task to stop, and the cached list stays.
        cancelLoad();
    }

    @Override
    public void reset() {
        onStopLoading();
        if(cursor != null){
            cursor.close();
        }
        // Clearing the cached list means the next onStartLoading() always reaches forceLoad(), because jobs is null.
        jobs = null;
    }
}
