package velterel.channelplay.easyfix.loader;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import velterel.channelplay.easyfix.contracts.TeamTransactionContract;
import velterel.channelplay.easyfix.model.TransactionItem;

// Loads the transactions of a manager's team, newest first.
public class ManagerTransactionLoader extends b.n.b.a_2<List<TransactionItem>> {

    private ContentResolver resolver;
    private String managerId;
    private List<TransactionItem> transactions;
    private Cursor cursor;

    public ManagerTransactionLoader(Activity activity, ContentResolver resolver,String managerId){
        super(activity);
        this.resolver = resolver;
        this.managerId = managerId;
    }

    @Override
    public void f(List<TransactionItem> freshTransactions){
        if(j() && freshTransactions != null){
            cursor.close();
        }

        // Kept before the field is overwritten, because the close check below compares against the
        // previous result.
        List<TransactionItem> oldTransactions = transactions;
        if(oldTransactions != null){ oldTransactions.size();}
        transactions = freshTransactions;

        if(k()){
            super.f(transactions);
        }

        // A previous, different result was replaced: release the cursor.
        if(oldTransactions != null & oldTransactions != freshTransactions){
            cursor.close();
        }
    }

    @Override
    public List<TransactionItem> C(){
        List<TransactionItem> TIs = new ArrayList<>();
        // Only this manager's team is read, newest first by datetime(date). The id is bound
        // through selectionArgs.
        cursor = resolver.query(TeamTransactionContract.contentUri, TeamTransactionContract.projectionColumns, "managerId = ? ", new String[]{managerId}, "datetime(date) DESC");

        if(cursor != null && cursor.moveToFirst()){
            do {
                String transactionId = cursor.getString(cursor.getColumnIndex("transactionId"));
                String date          = cursor.getString(cursor.getColumnIndex("date"));
                String easyFixerName = cursor.getString(cursor.getColumnIndex("easyFixerName"));
                // This local hides the field managerId. Inside the loop it holds the row's value,
                // not the loader's.
                String managerId     = cursor.getString(cursor.getColumnIndex("managerId"));
                String efrId         = cursor.getString(cursor.getColumnIndex("efrId"));
                String description   = cursor.getString(cursor.getColumnIndex("description"));
                String amount        = cursor.getString(cursor.getColumnIndex("amount"));
                String balanceBefore = cursor.getString(cursor.getColumnIndex("balanceBefore"));
                String balanceAfter  = cursor.getString(cursor.getColumnIndex("balanceAfter"));

                // The constructor order differs from the read order: description, amount and both
                // balances come before easyFixerName, managerId and efrId.
                TIs.add(new TransactionItem(transactionId, date, description, amount, balanceBefore, balanceAfter, easyFixerName, managerId, efrId));
            } while(cursor.moveToNext());
        }
        // A null cursor or no rows gives an empty list rather than null.
        return TIs;
    }

    @Override
    public void D(List<TransactionItem> freshTransactions){
        super.D(freshTransactions);
        if(cursor != null){cursor.close();}
    }

    @Override
    public void h(){
        super.h();
    }

    @Override
    protected void p(){
        if(transactions != null){
            f(transactions);
        }

        if(w() || transactions == null){
            h();
        }
    }

    @Override
    protected void q(){
        b();
    }

    @Override
    public void s(){
        q();
        if(cursor != null){ cursor.close(); }
        // With the list cleared, the next p() finds transactions null and always calls h().
        transactions = null;
    }
}
