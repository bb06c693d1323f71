/*
 * Runs three queries, over the open, cancelled and completed job tables. Each is filtered to rows
 * whose efrId equals the id given at construction and sorted by datetime(date) descending. Every
 * row is reduced to its jobId, date and clientId in an ApiCredentials. The three lists are wrapped
 * in one outer list with fixed positions: 0 open, 1 cancelled, 2 completed. The framework calls
 * onStartLoading, which returns the cached result or calls forceLoad, then loadInBackground on a
 * background thread, then deliverResult, which caches the result and forwards it only while
 * started. The three cursors are fields so the cancel, deliver and reset paths can close them.
 */
package velterel.channelplay.easyfix.loader;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import velterel.channelplay.easyfix.contracts.CancelledJobsContract;
import velterel.channelplay.easyfix.contracts.CompletedJobsContract;
import velterel.channelplay.easyfix.contracts.OpenJobsContract;
import velterel.channelplay.easyfix.model.ApiCredentials;

// Loads three job lists for an easyfixer, newest first.
public class JobHistoryLoader extends androidx.loader.content.AsyncTaskLoader<List<List<ApiCredentials>>> {

    private ContentResolver resolver;
    /**
     * Cached result, null until the first load finishes and again after reset. onStartLoading
     * forces a load whenever it is null.
     */
    private List<List<ApiCredentials>> history;
    private Cursor openCursor, cancelledCursor, completedCursor;
    private String efrId;

    public JobHistoryLoader(Activity activity, ContentResolver resolver, String efrId){
        super(activity);
        this.resolver = resolver;
        this.efrId = efrId;
    }

    @Override
    public void deliverResult(List<List<ApiCredentials>> freshHistory){
        if(isReset() && freshHistory != null){
            if(openCursor != null){openCursor.close();}
            if(cancelledCursor != null){cancelledCursor.close();}
            if(completedCursor != null){completedCursor.close();}
        }

        List<List<ApiCredentials>> oldHistory = history;
        history = freshHistory;

        // A stopped loader still keeps the new result in history, and the next onStartLoading
        // delivers it.
        if(isStarted()){
            super.deliverResult(history);
        }

        // A previous, different result was replaced: release the cursors.
        if(oldHistory != null & oldHistory != freshHistory){
            if(openCursor != null){openCursor.close();}
            if(cancelledCursor != null){cancelledCursor.close();}
            if(completedCursor != null){completedCursor.close();}
        }
    }

    @Override
    public List<List<ApiCredentials>> loadInBackground(){
        List<List<ApiCredentials>> mainHistory  = new ArrayList<>();
        List<ApiCredentials> openJobs           = new ArrayList<>();
        List<ApiCredentials> cancelledJobs      = new ArrayList<>();
        List<ApiCredentials> completedJobs      = new ArrayList<>();

        // The three queries run one after another on the same background thread with the same
        // selection and sort, so each load makes three provider queries.
        openCursor      = resolver.query(OpenJobsContract.contentUri, OpenJobsContract.projectionColumns, "efrId = ? ", new String[]{efrId}, "datetime(date) DESC");
        cancelledCursor = resolver.query(CancelledJobsContract.contentUri, CancelledJobsContract.projectionColumns, "efrId = ? ", new String[]{efrId}, "datetime(date) DESC");
        completedCursor = resolver.query(CompletedJobsContract.contentUri, CompletedJobsContract.projectionColumns, "efrId = ? ", new String[]{efrId}, "datetime(date) DESC");

        // Each cursor is handled on its own: if one table returns null or no rows, only its inner
        // list stays empty.
        if(openCursor != null && openCursor.moveToFirst()){
            do {
                // Only jobId, date and clientId are read, so the projection of each of the three
                // contracts must include these columns.
                openJobs.add(new ApiCredentials(
                        openCursor.getString(openCursor.getColumnIndex("jobId")),
                        openCursor.getString(openCursor.getColumnIndex("date")),
                        openCursor.getString(openCursor.getColumnIndex("clientId"))
                ));
            } while(openCursor.moveToNext());
        }

        if(cancelledCursor != null && cancelledCursor.moveToFirst()){
            do{
                cancelledJobs.add(new ApiCredentials(
                        cancelledCursor.getString(cancelledCursor.getColumnIndex("jobId")),
                        cancelledCursor.getString(cancelledCursor.getColumnIndex("date")),
                        cancelledCursor.getString(cancelledCursor.getColumnIndex("clientId"))
                ));
            } while(cancelledCursor.moveToNext());
        }

        if(completedCursor != null && completedCursor.moveToFirst()){
            do {
                completedJobs.add(new ApiCredentials(
                        completedCursor.getString(completedCursor.getColumnIndex("jobId")),
                        completedCursor.getString(completedCursor.getColumnIndex("date")),
                        completedCursor.getString(completedCursor.getColumnIndex("clientId"))
                ));
            }while(completedCursor.moveToNext());
        }

        // Insertion order sets the indices callers rely on. For example, two open jobs, no
        // cancelled jobs and one completed job give [[a, b], [], [c]], which still has three
        // entries.
        mainHistory.add(openJobs);
        mainHistory.add(cancelledJobs);
        mainHistory.add(completedJobs);
        if(openCursor != null){openCursor.close();}
        if(cancelledCursor != null){cancelledCursor.close();}
        if(completedCursor != null){completedCursor.close();}
        return mainHistory;
    }

    @Override
    public void onCanceled(List<List<ApiCredentials>> freshHistory){
        super.onCanceled(freshHistory);
        if(openCursor != null){openCursor.close();}
        if(cancelledCursor != null){cancelledCursor.close();}
        if(completedCursor != null){completedCursor.close();}
    }

    @Override
    public void forceLoad(){
        super.forceLoad();
    }

    @Override
    protected void onStartLoading(){
        if(history != null) {
            deliverResult(history);
        }

        // takeContentChanged clears the change flag as it reads it, so a change recorded while
        // stopped causes one reload at this start.
        if(takeContentChanged() || history == null){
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
        if(openCursor != null){ openCursor.close();}
        if(cancelledCursor != null){ cancelledCursor.close();}
        if(completedCursor != null) { completedCursor.close();}
        // With the result cleared, the next onStartLoading() finds history null and always calls forceLoad().
        history = null;
    }
}
