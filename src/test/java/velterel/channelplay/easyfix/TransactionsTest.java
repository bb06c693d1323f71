/*
 * Drives the app under Robolectric through the transaction screens, reached from the fifth menu
 * entry, and checks the rows shown against the requests the server logged. Each test logs in and
 * opens the history. It then waits with listed until a list holds the expected number of rows, and
 * reads the rows through the adapter's own getView, so the texts are what a row would be bound to.
 * asked turns each logged request into "id=… startDate=… endDate=…", so a test can tell which
 * loads and refreshes were sent and with what range. pull fakes a drag, so the refresh layout's
 * own gesture code starts the refresh.
 */
package velterel.channelplay.easyfix;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import in.easyfix.partners.R;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transaction history, own and team, and a transaction's details. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest extends AppRun {
    /** A team member of data.json with no transactions. */
    static final String NEW_MEMBER = "9000000103", NEW_MEMBER_PASSWORD = "neel9103";

    @Test
    public void historyOwnAndTeam() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        ((ListView) main.findViewById(R.id.menuItems)).performItemClick(null, 4, 4);
        ListView own = listed(main, R.id.transactionHistory, 3);
        // The order is asserted too: rows run from the highest id down. Amounts carry a thousands
        // separator, so 2000 shows as "2,000".
        assertEquals(asList("9003 500", "9002 -180", "9001 2,000"), rows(own));
        // A single request carrying only the id: the first load asks for no date range.
        assertEquals(asList("id=101"), asked("/v1/technicians/transactions"));

        main.findViewById(R.id.buttonTeamTransaction).performClick();
        ListView team = listed(main, R.id.teamTransactionHistory, 5);
        // The team list holds the manager's three rows and the member's 9005 and 9004 (the rows
        // aTeamMemberSeesNoTeamButtonNorAmounts shows), interleaved by id rather than grouped by
        // person.
        assertEquals(asList("9003 500", "9005 -250", "9002 -180", "9004 1,000", "9001 2,000"), rows(team));
        // In a team row the dateTime view holds the member's id and name on two lines. Row 1 is
        // 9005, so it reads "102," then "Amit Singh".
        assertEquals("102,\nAmit Singh", text(team, 1, R.id.dateTime));

        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefreshTeamTransaction);
        pull(refresh);
        // The test waits for both the second request and the spinner stopping, so the reply has
        // been handled before the list is counted again.
        Idle.until(() -> asked("/v1/technicians/teamTransactions").size() == 2
                && !refresh.isRefreshing(), 10000);
        // A pulled refresh sends a date range, unlike the first load. Only its start is compared;
        // endDate is left unchecked.
        assertTrue(asked("/v1/technicians/teamTransactions").get(1).startsWith("id=101 startDate=2025-01-03 09:00 endDate="));
        assertEquals(5, team.getAdapter().getCount());
    }

    @Test
    public void teamListOfflineHidesItsSpinners() throws Exception {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        ((ListView) main.findViewById(R.id.menuItems)).performItemClick(null, 4, 4);
        // The own list is loaded while online, so going offline affects only the team list's first
        // load.
        listed(main, R.id.transactionHistory, 3);
        JobListsTest.goOffline(main);
        main.findViewById(R.id.buttonTeamTransaction).performClick();
        // Count -1 waits only for the list view to exist, since offline it never gets an adapter
        // with rows.
        listed(main, R.id.teamTransactionHistory, -1);
        // With no request made, the team screen must not leave its loading spinner showing.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefreshTeamTransaction);
        pull(refresh);
        // pull has already seen the layout start refreshing; offline, the app must turn it off and
        // send nothing.
        assertFalse(refresh.isRefreshing());
        assertTrue(asked("/v1/technicians/teamTransactions").isEmpty());
    }

    @Test
    public void aRotatedHistoryRefreshes() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        ((ListView) main.findViewById(R.id.menuItems)).performItemClick(null, 4, 4);
        listed(main, R.id.transactionHistory, 3);
        main.recreate();   // a rotation: the screen is made anew and keeps the list's loader
        MainScreenActivity rotated = JobListsTest.rotated(main);
        // The recreated screen must show the three rows again.
        listed(rotated, R.id.transactionHistory, 3);
        pull(rotated.findViewById(R.id.swipeRefreshTransaction));
        // Two requests, not three: the rotation reused the first load, so only the pull adds one.
        Idle.until(() -> asked("/v1/technicians/transactions").size() == 2, 10000);
        // The pull on the new screen's layout reaches the server, so its refresh listener is
        // attached to the recreated views.
        assertTrue(asked("/v1/technicians/transactions").get(1).startsWith("id=101 startDate="));
    }

    @Test
    public void aRowOpensItsDetails() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        ((ListView) main.findViewById(R.id.menuItems)).performItemClick(null, 4, 4);
        ListView own = listed(main, R.id.transactionHistory, 3);
        // Row 1 of the own list is transaction 9002.
        click(own, 1);
        TransactionDetails details = follow(TransactionDetails.class);
        // The balances agree with the amount: 2000 + (-180) = 1820. The details screen prints
        // amounts without the list's thousands separator.
        assertEquals(asList("Transaction ID : 9002", "Description : Commission for job 5008", "Amount : Rs. -180",
                "Balance Before : Rs. 2000", "Balance After : Rs. 1820"), texts(details));
        // For one's own transaction the details screen hides the technician's name.
        assertEquals(View.GONE, details.findViewById(R.id.easyFixerName).getVisibility());

        main.findViewById(R.id.buttonTeamTransaction).performClick();
        // Row 1 of the team list is 9005, the member's transaction.
        click(listed(main, R.id.teamTransactionHistory, 5), 1);
        details = follow(TransactionDetails.class);
        // 1000 + (-250) = 750.
        assertEquals(asList("Transaction ID : 9005", "Description : Spare parts charge", "Amount : Rs. -250",
                "Balance Before : Rs. 1000", "Balance After : Rs. 750"), texts(details));
        assertEquals("Name : Amit Singh", ((TextView) details.findViewById(R.id.easyFixerName)).getText().toString());
        assertEquals("ID : 102", ((TextView) details.findViewById(R.id.easyFixerId)).getText().toString());
        // The technician's id shows only for a team transaction.
        assertEquals(View.VISIBLE, details.findViewById(R.id.easyFixerId).getVisibility());
    }

    @Test
    public void aTeamMemberSeesNoTeamButtonNorAmounts() {
        MainScreenActivity main = logIn(MEMBER, MEMBER_PASSWORD);
        // A member's home is a grid rather than the manager's menu list, so the test waits for the
        // grid before clicking its fifth item.
        Idle.until(() -> main.findViewById(R.id.homegridview) != null, 10000);
        ((GridView) main.findViewById(R.id.homegridview)).performItemClick(null, 4, 4);
        ListView own = listed(main, R.id.transactionHistory, 2);
        // A member's rows hide the amount view, so rows() gives the ids alone.
        assertEquals(asList("9005", "9004"), rows(own));
        assertEquals(View.GONE, main.findViewById(R.id.buttonTeamTransaction).getVisibility());
        // The amount column's title is hidden along with the amounts.
        assertEquals(View.GONE, main.findViewById(R.id.textViewAmountTitle).getVisibility());
    }

    @Test
    public void noTransactionsShowsTheWarning() {
        MainScreenActivity main = logIn(NEW_MEMBER, NEW_MEMBER_PASSWORD);
        ((ListView) main.findViewById(R.id.menuItems)).performItemClick(null, 4, 4);
        // -1 because the history never gets rows: the server answers this member with 404.
        listed(main, R.id.transactionHistory, -1);
        // The lookup is scoped to the fragment in fragmentContainer, so it cannot pick up a
        // progressBar from another view of the activity.
        View progress = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(R.id.progressBar);
        // The request being logged is not enough: the spinner going away shows the 404 reply has
        // been handled.
        Idle.until(() -> !asked("/v1/technicians/transactions").isEmpty() && progress.getVisibility() == View.GONE, 10000);
        TextView warning = main.findViewById(R.id.textViewWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The app shows its own text, not the server's message, which ends in "for this
        // criterion".
        assertEquals("No transactions found", warning.getText().toString());
    }

    @Test
    public void leavingBeforeNothingFoundArrives() {
        MainScreenActivity main = logIn(NEW_MEMBER, NEW_MEMBER_PASSWORD);
        synchronized (server) {   // the stand-in answers only once the test lets go of it
            ((ListView) main.findViewById(R.id.menuItems)).performItemClick(null, 4, 4);
            listed(main, R.id.transactionHistory, -1);
            // The screen is left while its transactions request is still unanswered.
            main.onBackPressed();
            Idle.until(() -> main.findViewById(R.id.transactionHistory) == null, 10000);
        }
        // Once the lock is released, the held request is logged and answered, after the history
        // screen has gone.
        Idle.until(() -> !asked("/v1/technicians/transactions").isEmpty(), 10000);
        JobListsTest.settle();
        // The late "nothing found" reply must not take the app off its home screen.
        assertNotNull(main.findViewById(R.id.homegridview));
    }

    /** Waits for the list to show the given number of rows (count -1: for the list only). */
    private static ListView listed(MainScreenActivity main, int id, int count) {
        // The view is looked up afresh on every poll, because the screen's views can be replaced
        // while the test waits, as after recreate.
        Idle.until(() -> main.findViewById(id) != null && (count < 0 || ((ListView) main.findViewById(id)).getAdapter() != null
                && ((ListView) main.findViewById(id)).getAdapter().getCount() == count), 10000);
        return main.findViewById(id);
    }

    /** Each row's id, and its amount when the row shows one. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a new row, so what is read is exactly what the
            // adapter binds for that position.
            View row = list.getAdapter().getView(i, null, list);
            TextView amount = row.findViewById(R.id.amount);
            // For example, "9003 500" when the amount view is visible, and "9005" when it is
            // hidden.
            rows.add(((TextView) row.findViewById(R.id.transactionId)).getText()
                    + (amount.getVisibility() == View.VISIBLE ? " " + amount.getText() : ""));
        }
        return rows;
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // The bound row is passed as the clicked view, so an item listener that reads the view
        // sees that position's texts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> texts(TransactionDetails details) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.transactionId, R.id.description, R.id.amount, R.id.balanceBefore, R.id.balanceAfter}) {
            texts.add(((TextView) details.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The fields of each request to the path, in order, as "key=value" joined by spaces. */
    private List<String> asked(String path) {
        List<String> asked = new ArrayList<>();
        for (JSONObject request : server.requests()) {
            if (request.optString("path").equals(path)) {
                JSONObject fields = request.optJSONObject("fields");
                StringBuilder text = new StringBuilder();
                // Only these three keys are kept, in this fixed order, so the other fields the app
                // sends don't change the text compared.
                for (String key : new String[]{"id", "startDate", "endDate"}) {
                    if (fields != null && fields.has(key)) {
                        // For example, fields {id: 101} give "id=101". A request with none of the
                        // keys still adds an empty string, so it still counts.
                        text.append(text.length() == 0 ? "" : " ").append(key).append('=').append(fields.optString(key));
                    }
                }
                asked.add(text.toString());
            }
        }
        return asked;
    }

    /** A finger pulling the list down: the layout spins, then calls the app's refresh listener. */
    private static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Fifty moves of 20 px each, down to y = 1000, make one long downward drag, after which
        // the release starts the refresh.
        for (int y = 20; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 1000, 0));
        // This is checked before refreshed, so a drag that failed to start a refresh fails here
        // rather than in a later wait.
        assertTrue(layout.isRefreshing());
        refreshed(layout);
    }
}
