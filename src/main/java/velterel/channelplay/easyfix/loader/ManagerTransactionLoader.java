/*
 * Reads the team transaction rows whose managerId equals the id given at construction, ordered by
 * datetime(date) descending, and copies each one into a TransactionItem on a background thread.
 * The framework first calls onStartLoading, which returns a cached list and calls forceLoad when
 * nothing is cached or content has changed. It then calls loadInBackground, and finally
 * deliverResult, which caches the list and forwards it only while the loader is started. The
 * cursor is a field so the cancel, deliver and reset paths can close it.
 */
package velterel.channelplay.easyfix.loader;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import velterel.channelplay.easyfix.contracts.TeamTransactionContract;
import velterel.channelplay.easyfix.model.TransactionItem;

// Loads the transactions of a manager's team, newest first.
public class ManagerTransactionLoader extends androidx.loader.content.AsyncTaskLoader<List<TransactionItem>> {

    private ContentResolver resolver;
    private String managerId;
    /**
     * Cached result. It is null before the first load and after reset, and onStartLoading starts a
     * query whenever it is null.
     */
    private List<TransactionItem> transactions;
    private Cursor cursor;

    public ManagerTransactionLoader(Activity activity, ContentResolver resolver,String managerId){
        super(activity);
        this.resolver = resolver;
        this.managerId = managerId;
    }

    @Override
    public void deliverResult(List<TransactionItem> freshTransactions){
        if(isReset() && freshTransactions != null){
            if(cursor != null){ cursor.close(); }
        }

        List<TransactionItem> oldTransactions = transactions;
        transactions = freshTransactions;

        // While stopped, the list is only cached; onStartLoading delivers it once the loader
        // starts again.
        if(isStarted()){
            super.deliverResult(transactions);
        }

        // A previous, different result was replaced: release the cursor.
        if(oldTransactions != null & oldTransactions != freshTransactions){
            if(cursor != null){ cursor.close(); }
        }
    }

    @Override
    public List<TransactionItem> loadInBackground(){
        List<TransactionItem> items = new ArrayList<>();
        cursor = resolver.query(TeamTransactionContract.contentUri, TeamTransactionContract.projectionColumns, "managerId = ? ", new String[]{managerId}, "datetime(date) DESC");

        // An empty or null cursor skips the loop, leaving an empty list rather than null.
        if(cursor != null && cursor.moveToFirst()){
            do {
                String transactionId = cursor.getString(cursor.getColumnIndex("transactionId"));
                String date          = cursor.getString(cursor.getColumnIndex("date"));
                String easyFixerName = cursor.getString(cursor.getColumnIndex("easyFixerName"));
                // This local shadows the field managerId. It holds the row's own value, which the
                // selection filtered to match the field.
                String managerId     = cursor.getString(cursor.getColumnIndex("managerId"));
                String efrId         = cursor.getString(cursor.getColumnIndex("efrId"));
                String description   = cursor.getString(cursor.getColumnIndex("description"));
                String amount        = cursor.getString(cursor.getColumnIndex("amount"));
                String balanceBefore = cursor.getString(cursor.getColumnIndex("balanceBefore"));
                String balanceAfter  = cursor.getString(cursor.getColumnIndex("balanceAfter"));

                // Argument order differs from read order: description, amount and the balances
                // come before easyFixerName, managerId and efrId.
                items.add(new TransactionItem(transactionId, date, description, amount, balanceBefore, balanceAfter, easyFixerName, managerId, efrId));
            } while(cursor.moveToNext());
        }
        // Every row has been copied, so the cursor is closed before the next load replaces it.
        if(cursor != null){ cursor.close(); }
        return items;
    }

    @Override
    public void onCanceled(List<TransactionItem> freshTransactions){
        super.onCanceled(freshTransactions);
        if(cursor != null){cursor.close();}
    }

    @Override
    public void forceLoad(){
        super.forceLoad();
    }

    @Override
    protected void onStartLoading(){
        if(transactions != null){
            deliverResult(transactions);
        }

        // With a cached list and no recorded change, nothing is queried. takeContentChanged clears
        // the flag as it reads it, so one change causes one reload.
        if(takeContentChanged() || transactions == null){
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
        if(cursor != null){ cursor.close(); }
        // With the list cleared, the next onStartLoading() finds transactions null and always calls forceLoad().
        transactions = null;
    }
}
