/*
 * Queries the unconfirmed-jobs provider for one efrId on a background thread, copies each row into
 * a Job, and caches the list. onStartLoading redelivers the cache and calls forceLoad when there
 * is no cache or the content changed. The result returns through deliverResult, which stores it
 * and forwards it only while the loader is started. onStopLoading cancels the running load, and
 * reset also drops the cache. The single cursor field is shared by all these steps, and each of
 * them closes it if it is set.
 */
package velterel.channelplay.easyfix.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.model.Job;

// Loads the unconfirmed jobs of an easyfixer, oldest first.
public class UnconfirmedJobsLoader extends androidx.loader.content.AsyncTaskLoader<List<Job>> {

    /**
     * The last delivered list. While it is non-null, onStartLoading can hand it back without a new
     * query.
     */
    private List<Job> jobs;
    private final ContentResolver resolver;
    /**
     * Assigned on the worker thread by each loadInBackground call. It is closed there, and again
     * in deliverResult, onCanceled and reset.
     */
    private Cursor cursor;
    /**
     * The only selection argument. It is fixed for the life of the loader.
     */
    private final String efrId;

    public UnconfirmedJobsLoader(Context context, ContentResolver resolver, String efrId){
        super(context);
        this.resolver = resolver;
        this.efrId = efrId;
    }

    @Override
    public void deliverResult(List<Job> freshJobs){
        // After reset, no listener receives the result. The cursor is closed here, yet the list is
        // still stored below.
        if(isReset() && freshJobs != null){
            if(cursor != null){ cursor.close(); }
        }

        // Kept before the field is overwritten, because the close check below compares against the
        // previous result.
        List<Job> oldJobs = jobs;
        jobs = freshJobs;

        // While the loader is stopped, the list is only cached; the next onStartLoading delivers
        // it.
        if(isStarted()){
            super.deliverResult(jobs);
        }

        // A previous, different result was replaced: release the cursor.
        if(oldJobs != null & oldJobs != freshJobs){
            if(cursor != null){ cursor.close(); }
        }
    }

    @Override
    public List<Job> loadInBackground(){
        List<Job> result = new ArrayList<>();
        // The sort is ascending datetime(date), so the oldest job comes first. A date that does
        // not parse gives NULL, which SQLite puts before every other value in ascending order.
        cursor = resolver.query(UnconfirmedContract.contentUri, UnconfirmedContract.projectionColumns, "efrId = ? ", new String[]{this.efrId}, "datetime(date)");

        // A null cursor or no rows gives an empty list, never null.
        if(cursor != null && cursor.moveToFirst()){
            // moveToFirst has already placed the cursor on the first row, so the do-while reads
            // that row before moveToNext advances, and it stops after the last row.
            do {
                String id = cursor.getString(cursor.getColumnIndex("jobId"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String createdOn = cursor.getString(cursor.getColumnIndex("createdOn"));
                String service = cursor.getString(cursor.getColumnIndex("service"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String jobStatus = cursor.getString(cursor.getColumnIndex("jobStatus"));
                String requestedBy = cursor.getString(cursor.getColumnIndex("requestedBy"));
                String cost = cursor.getString(cursor.getColumnIndex("cost"));
                String rating = cursor.getString(cursor.getColumnIndex("rating"));
                // The customer name comes from the column "name". Every column read must be in
                // projectionColumns, since getColumnIndex returns -1 for a column the cursor
                // lacks.
                String customerName = cursor.getString(cursor.getColumnIndex("name"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
                String customerId = cursor.getString(cursor.getColumnIndex("customerId"));
                String latLng = cursor.getString(cursor.getColumnIndex("latLng"));
                String collectedBy = cursor.getString(cursor.getColumnIndex("collectedBy"));
                String services = cursor.getString(cursor.getColumnIndex("services"));
                String clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                String etaStatus = cursor.getString(cursor.getColumnIndex("etaStatus"));
                String currentStatus = cursor.getString(cursor.getColumnIndex("currentStatus"));
                String inspectionFlag = cursor.getString(cursor.getColumnIndex("inspectionFlag"));
                String serviceTypeToolNames = cursor.getString(cursor.getColumnIndex("serviceTypeToolNames"));
                // Job takes these 21 values by position, so this order must match its constructor,
                // as in JobLoader.
                result.add(new Job(id, date, createdOn, service, description, jobStatus, requestedBy, cost, rating, customerName, address, phoneNumber, customerId, latLng, collectedBy, services, clientId, etaStatus, currentStatus, inspectionFlag, serviceTypeToolNames));
            } while(cursor.moveToNext());
        }
        // Every row has been copied, so the cursor is closed before the next load replaces it.
        if(cursor != null){ cursor.close(); }
        return result;
    }

    @Override
    public void onCanceled(List<Job> freshJobs){
        // The framework calls this in place of deliverResult for a load cancelled by cancelLoad,
        // so that list is never shown; the cursor is closed as well.
        super.onCanceled(freshJobs);
        if(cursor != null){cursor.close();}
    }

    @Override
    public void forceLoad(){
        // Only delegates. The superclass starts a new loadInBackground on a worker thread.
        super.forceLoad();
    }

    @Override
    protected void onStartLoading(){
        // A held list is passed back through deliverResult before anything else happens.
        if(jobs != null){
            deliverResult(jobs);
        }

        // takeContentChanged returns and clears the flag that onContentChanged set. A change seen
        // earlier therefore causes one reload, even when a list is cached.
        if(takeContentChanged() || jobs == null){
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading(){
        // A running load is asked to stop, and the cached list stays for the next start.
        cancelLoad();
    }

    @Override
    public void reset(){
        // Cancels before closing the cursor and dropping the cache.
        onStopLoading();
        if(cursor != null){ cursor.close(); }
        // With the list cleared, the next onStartLoading() finds jobs null and always calls forceLoad().
        jobs = null;
    }
}
