package velterel.channelplay.easyfix.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.model.Job;

// Loads a single job by its id.
public class JobLoader extends androidx.loader.content.AsyncTaskLoader<Job> {

    private Job job;
    private final ContentResolver resolver;
    private Cursor cursor;
    private final String jobId;

    public JobLoader(Context context, ContentResolver resolver, String jobId){
        super(context);
        this.resolver = resolver;
        this.jobId = jobId;
    }

    @Override
    public void deliverResult(Job freshJob){
        if(isReset() && freshJob != null){
            cursor.close();
        }

        // Kept before the field is overwritten, because the close check below compares against the
        // previous result.
        Job oldJob = job;
        job = freshJob;

        if(isStarted()){
            super.deliverResult(job);
        }

        // A previous, different result was replaced: release the cursor.
        if(oldJob != null & oldJob != freshJob){
            cursor.close();
        }
    }

    @Override
    public Job loadInBackground(){
        // Only the row whose jobId equals the given id is asked for. The id goes in selectionArgs,
        // so quotes in it need no escaping. The cursor is kept in a field so the other overrides
        // can close it later; the previous load's cursor is closed before it is replaced.
        if(cursor != null){cursor.close();}
        cursor = resolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns, "jobId = ? ", new String[]{jobId}, null);

        // A null cursor or an empty result gives null, not an empty Job. If several rows match,
        // only the first is read.
        if(cursor != null && cursor.moveToFirst()){
            String id = cursor.getString(cursor.getColumnIndex("jobId"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            String createdOn = cursor.getString(cursor.getColumnIndex("createdOn"));
            String service = cursor.getString(cursor.getColumnIndex("service"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String jobStatus = cursor.getString(cursor.getColumnIndex("jobStatus"));
            String requestedBy = cursor.getString(cursor.getColumnIndex("requestedBy"));
            String cost = cursor.getString(cursor.getColumnIndex("cost"));
            String rating = cursor.getString(cursor.getColumnIndex("rating"));
            // The customer name is stored in the column "name". Every column read here must be in
            // projectionColumns, since getColumnIndex returns -1 for a column the cursor lacks.
            String customerName = cursor.getString(cursor.getColumnIndex("name"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
            String customerId =cursor.getString(cursor.getColumnIndex("customerId"));
            String latLng = cursor.getString(cursor.getColumnIndex("latLng"));
            String collectedBy = cursor.getString(cursor.getColumnIndex("collectedBy"));
            String services = cursor.getString(cursor.getColumnIndex("services"));
            String clientId = cursor.getString(cursor.getColumnIndex("clientId"));
            String etaStatus = cursor.getString(cursor.getColumnIndex("etaStatus"));
            String currentStatus = cursor.getString(cursor.getColumnIndex("currentStatus"));
            String inspectionFlag = cursor.getString(cursor.getColumnIndex("inspectionFlag"));
            String serviceTypeToolNames = cursor.getString(cursor.getColumnIndex("serviceTypeToolNames"));
            // Job takes these 21 values by position, so this order must match its constructor.
            return new Job(id, date, createdOn, service, description, jobStatus, requestedBy, cost, rating, customerName, address, phoneNumber, customerId, latLng, collectedBy, services, clientId, etaStatus, currentStatus, inspectionFlag, serviceTypeToolNames);
        }
        else {
            return null;
        }
    }

    @Override
    public void onCanceled(Job freshJob){
        super.onCanceled(freshJob);
        if(cursor != null){cursor.close();}
    }

    @Override
    public void forceLoad(){
        super.forceLoad();
    }

    @Override
    protected void onStartLoading(){
        // A held result is passed back through deliverResult before anything else happens.
        if(job != null){
            deliverResult(job);
        }

        if(takeContentChanged() || job == null){
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading(){
        cancelLoad();
    }

    @Override
    public void reset(){
        onStopLoading();
        if(cursor != null){
            cursor.close();
        }
        // With the result cleared, the next onStartLoading() finds job null and always calls forceLoad().
        job = null;
    }
}
