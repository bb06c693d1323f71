/*
 * Shows one transaction's details, read from a local content provider by the transaction id passed
 * in the launching Intent. The "name" extra picks the source. The single-transaction table fills
 * the common fields and hides the EasyFixer rows. The team table shows those rows and also fills
 * in the EasyFixer name and id. The four EasyFixer views are kept in fields, and their visibility
 * is switched before any row is read. The action bar gets an up button, which
 * onOptionsItemSelected handles like Back.
 */
package velterel.channelplay.easyfix;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import in.easyfix.partners.R;

import velterel.channelplay.easyfix.contracts.TeamTransactionContract;
import velterel.channelplay.easyfix.contracts.TransactionHistoryContract;
import velterel.channelplay.easyfix.model.UserDetails;

/**
 * Shows the details of a single or a team transaction.
 */
public class TransactionDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details);

        UserDetails userDetails = (UserDetails) getIntent().getSerializableExtra("userDetails");
        String transactionId = getIntent().getStringExtra("transactionId");
        // The "name" extra must be present, because equals is called on it directly. A value that
        // matches neither selection string leaves every text view with its layout content.
        String transactionSelectionWith = getIntent().getStringExtra("name");

        TextView transactionIdText = findViewById(R.id.transactionId);
        TextView descriptionText = findViewById(R.id.description);
        TextView amount = findViewById(R.id.amount);
        TextView balanceBefore = findViewById(R.id.balanceBefore);
        TextView balanceAfter = findViewById(R.id.balanceAfter);

        easyFixerNameText = findViewById(R.id.easyFixerName);
        easyFixerIdText = findViewById(R.id.easyFixerId);

        nameRow = findViewById(R.id.viewName);
        idRow = findViewById(R.id.viewId);

        ContentResolver resolver = this.getContentResolver();
        if (transactionSelectionWith.equals(getString(R.string.transaction_selection_single))) {
            // The selection binds transactionId to the ? placeholder, so the id is passed as an
            // argument and never spliced into the query text.
            Cursor apiCursor = resolver.query(TransactionHistoryContract.contentUri, TransactionHistoryContract.projectionColumns, "transactionId = ? ", new String[]{transactionId}, null);
            try {
                if (apiCursor != null) {
                    // Each view is hidden only if it is currently VISIBLE, so a view that is
                    // INVISIBLE in the layout stays as it is. This drops the team-only EasyFixer
                    // rows from the single view.
                    if (easyFixerNameText.getVisibility() == View.VISIBLE)
                        easyFixerNameText.setVisibility(View.GONE);
                    if (easyFixerIdText.getVisibility() == View.VISIBLE)
                        easyFixerIdText.setVisibility(View.GONE);
                    if (nameRow.getVisibility() == View.VISIBLE)
                        nameRow.setVisibility(View.GONE);
                    if (idRow.getVisibility() == View.VISIBLE)
                        idRow.setVisibility(View.GONE);
                    // Every matching row overwrites the same text views, so with several rows the
                    // last one is what stays on screen. With no rows, the views keep their layout
                    // text.
                    if (apiCursor.moveToFirst()) do {

                        String description = apiCursor.getString(apiCursor
                                .getColumnIndex("description"));
                        String amt = apiCursor.getString(apiCursor.
                                getColumnIndex("amount"));
                        String balBefore = apiCursor.getString(apiCursor.
                                getColumnIndex("balanceBefore"));
                        String balAfter = apiCursor.getString(apiCursor.
                                getColumnIndex("balanceAfter"));
                        transactionIdText.setText(getString(R.string.transaction_id) + " : " + transactionId);
                        descriptionText.setText(getString(R.string.description_title) + " : " + description);
                        // Amounts and balances get an "Rs." prefix and are shown exactly as
                        // stored, with no number formatting.
                        amount.setText(getString(R.string.transaction_amount) + " : Rs. " + amt);
                        balanceBefore.setText(getString(R.string.balance_before) + " : Rs. " + balBefore);
                        balanceAfter.setText(getString(R.string.balance_after) + " : Rs. " + balAfter);

                    } while (apiCursor.moveToNext());
                    apiCursor.close();
                }
            } catch (Exception e) {
                // An exception while reading rows is caught here, so the screen still opens with
                // whatever views were set before it.
                e.fillInStackTrace();
            }
        }
        // This is a separate check, not an else branch. Both checks always run, and each one
        // queries only when its string matches.
        if (transactionSelectionWith.equals(getString(R.string.transaction_selection_team))) {
            Cursor apiCursor = resolver.query(TeamTransactionContract.contentUri, TeamTransactionContract.projectionColumns, "transactionId = ? ", new String[]{transactionId}, null);
            try {
                if (apiCursor != null) {
                    // This mirrors the single case. Only GONE views are made visible, so a view
                    // that is INVISIBLE in the layout stays hidden.
                    if (easyFixerNameText.getVisibility() == View.GONE)
                        easyFixerNameText.setVisibility(View.VISIBLE);
                    if (easyFixerIdText.getVisibility() == View.GONE)
                        easyFixerIdText.setVisibility(View.VISIBLE);
                    if (nameRow.getVisibility() == View.GONE)
                        nameRow.setVisibility(View.VISIBLE);
                    if (idRow.getVisibility() == View.GONE)
                        idRow.setVisibility(View.VISIBLE);
                    if (apiCursor.moveToFirst()) do {

                        String description = apiCursor.getString(apiCursor.
                                getColumnIndex("description"));
                        String amt = apiCursor.getString(apiCursor.
                                getColumnIndex("amount"));
                        String balBefore = apiCursor.getString(apiCursor.
                                getColumnIndex("balanceBefore"));
                        String balAfter = apiCursor.getString(apiCursor.
                                getColumnIndex("balanceAfter"));
                        // The team table adds the EasyFixer name and its id, which is read from
                        // the column efrId.
                        String easyFixerName = apiCursor.getString(apiCursor.
                                getColumnIndex("easyFixerName"));
                        String easyFixerId = apiCursor.getString(apiCursor.
                                getColumnIndex("efrId"));


                        transactionIdText.setText(getString(R.string.transaction_id) + " : " + transactionId);
                        descriptionText.setText(getString(R.string.description_title) + " : " + description);
                        amount.setText(getString(R.string.transaction_amount) + " : Rs. " + amt);
                        balanceBefore.setText(getString(R.string.balance_before) + " : Rs. " + balBefore);
                        balanceAfter.setText(getString(R.string.balance_after) + " : Rs. " + balAfter);
                        // The raw column values are reused to hold the labelled text before it is
                        // set on the views.
                        easyFixerName = getString(R.string.easyfixer_name) + " : " + easyFixerName;
                        easyFixerNameText.setText(easyFixerName);
                        easyFixerId = getString(R.string.easyfixer_id_trans) + " : " + easyFixerId;
                        easyFixerIdText.setText(easyFixerId);

                    } while (apiCursor.moveToNext());
                    apiCursor.close();
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }

        // getSupportActionBar returns null when the theme has no action bar. It is dereferenced
        // here without a check.
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); //Enabling the back button in actionBar
        actionBar.setTitle(getString(R.string.transaction_details));

    }

    /**
     * These are kept as fields so both query branches can switch the same views. They are set in
     * onCreate before either branch reads them.
     */
    View nameRow, idRow;
    TextView easyFixerNameText, easyFixerIdText;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu resource as the job details screen is inflated here.
        getMenuInflater().inflate(R.menu.menu_job_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts as Back, finishing this screen instead of navigating to a
                // declared parent.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
