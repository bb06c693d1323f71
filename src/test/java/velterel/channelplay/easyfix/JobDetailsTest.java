/*
 * Drives the job details screen through the real app under Robolectric. Each test logs in, opens a
 * job with open() (a drawer item, then that job's row), and clicks buttons and dialog choices as a
 * user would. It then checks three things: the requests the server logged, found newest-first by
 * last(); the job as the server now holds it; and the rows the app cached in its content provider,
 * read by column(). Work on screen runs asynchronously, so every check on a result waits first
 * with Idle.until. sendLateEta relies on the two dialogs appearing in a fixed order, one after the
 * other.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import in.easyfix.partners.R;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.model.Job;

/** Job details, accept or reject, send ETA, contact, navigate; each from a list row after logging in. */
@RunWith(RobolectricTestRunner.class)
public class JobDetailsTest extends AppRun {

    @Test
    public void detailsShowTheJobRefreshedFromTheServer() throws Exception {
        // Drawer item 1 is the upcoming list, where 5002 is listed; open() returns only after the
        // details refresh has finished, so the assertions below see the server's copy.
        JobDetails details = open(logIn(MANAGER, MANAGER_PASSWORD), 1, "5002");
        // The details request must carry the job's client in a clientid header; last() picks the
        // newest GET of exactly this path.
        assertEquals("11", last("GET", "/v1/jobs/5002").getJSONObject("headers").optString("clientid"));
        assertEquals("AC Repair", text(details, R.id.service));
        assertEquals("Customer Name: Karan Mehta", text(details, R.id.userName));
        assertEquals("DLF Phase 2, Gurugram", text(details, R.id.address));
        // Only the tail is compared: the visit time formatted for display, taken from the same
        // value that the next line finds stored unformatted in the cache.
        assertTrue(text(details, R.id.message).endsWith("11 Jan, 2025 03:00 PM"));
        assertEquals("2025-01-11 15:00", column(JobDetailsContract.contentUri, "5002", "requestedBy"));
        // For an upcoming job without a sent ETA, the ETA/reject row shows and the accept/reject
        // row is gone. Check-in is INVISIBLE, not GONE, so a check for GONE here would fail.
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutEtaReject).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.acceptRejectLayout).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.checkInLayout).getVisibility());
        // The map the app was handed (stubs/google): the camera on the job's coordinates, its marker there.
        List<String> map = mapLog();
        // The map calls are logged as text, so coordinate formatting and the zoom value must match
        // exactly.
        assertTrue(map.toString(), map.contains("newLatLngZoom lat/lng: (28.4885,77.093), 15.0"));
        assertTrue(map.toString(), map.contains("addMarker lat/lng: (28.4885,77.093) Acme"));
    }

    @Test
    public void acceptMovesTheJobToUpcoming() throws Exception {
        // Item 2 is the unconfirmed list, where 5001 is offered to this technician and so shows
        // accept/reject.
        JobDetails details = open(logIn(MANAGER, MANAGER_PASSWORD), 2, "5001");
        assertEquals(View.VISIBLE, details.findViewById(R.id.acceptRejectLayout).getVisibility());
        details.findViewById(R.id.accept).performClick();
        // Accepting finishes the details screen and goes back to the main screen; follow waits for
        // that activity.
        follow(MainScreenActivity.class);
        assertEquals("schedule", last("PATCH", "/v1/jobs").getJSONObject("body").optString("action"));
        // The accept changes the job on the server, adds it to the upcoming cache and deletes its
        // unconfirmed row; column() gives null once the row is gone.
        assertEquals("1", server.job("5001").optString("currentStatus"));
        assertEquals("01", column(UpComingJobsContract.contentUri, "5001", "etaStatus"));
        assertNull(column(UnconfirmedContract.contentUri, "5001", "jobId"));
    }

    @Test
    public void acceptShowsTheServersMessage() throws Exception {
        JobDetails details = open(logIn(MANAGER, MANAGER_PASSWORD), 2, "5001");
        details.findViewById(R.id.accept).performClick();
        follow(MainScreenActivity.class);
        // The details screen is still reachable after the first accept, so a second click sends
        // the accept again. The server answers with a message, which the app shows as a toast, and
        // then switches the screen to the ETA row.
        details.findViewById(R.id.accept).performClick();   // the same screen again, its job already accepted
        Idle.until(() -> "Job 5001 is already accepted".equals(ShadowToast.getTextOfLatestToast()), 10000);
        Idle.until(() -> details.findViewById(R.id.layoutEtaReject).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void rejectWithoutConnectionIsQueuedAndRemovesTheJob() throws Exception {
        JobDetails details = open(logIn(MANAGER, MANAGER_PASSWORD), 2, "5001");
        Application app = ApplicationProvider.getApplicationContext();
        // With no active network, the reject is not sent but stored as an OfflineStorage row.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        details.findViewById(R.id.reject).performClick();
        follow(MainScreenActivity.class);
        // The job leaves both local caches at once, while the server still has it unchanged and
        // still assigned to handyman 101.
        assertEquals("reject", column(OfflineStorageContract.contentUri, "5001", "checkStatus"));
        assertNull(column(JobDetailsContract.contentUri, "5001", "jobId"));
        assertNull(column(UnconfirmedContract.contentUri, "5001", "jobId"));
        assertEquals("0", server.job("5001").optString("currentStatus"));
        assertEquals("101", server.job("5001").getJSONObject("handymen").optString("id"));
    }

    @Test
    public void lateEtaIsSentAndTheJobShowsCheckIn() throws Exception {
        JobDetails details = open(logIn(MANAGER, MANAGER_PASSWORD), 1, "5002");
        sendLateEta(details);
        // The ETA goes out as a GET whose duration is in the query string; "30 Min" comes from the
        // 30-minute radio button chosen in sendLateEta.
        assertEquals("30 Min", last("GET", "/v1/jobs/sendETA").getJSONObject("query").optString("timeDuration"));
        assertEquals("11", server.job("5002").optString("etaStatus"));
        assertEquals(details.getString(R.string.check_in), text(details, R.id.checkIn));
        assertEquals(View.GONE, details.findViewById(R.id.layoutEtaReject).getVisibility());
    }

    /** A revisit job is listed in Upcoming too: after its ETA it is listed there once. */
    @Test
    public void etaOnARevisitJobKeepsOneUpcomingRow() throws Exception {
        // 5006 is both a revisit and listed in Upcoming already, so storing the ETA's result must
        // replace its row, not add a second one.
        JobDetails details = open(logIn(MANAGER, MANAGER_PASSWORD), 1, "5006");
        sendLateEta(details);
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(UpComingJobsContract.contentUri, null, "jobId = ? ", new String[]{"5006"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void etaNotTakenByTheServerKeepsTheEtaRow() throws Exception {
        // The member's job 5011 is due on a later day, so the first dialog offers an SMS to the
        // customer instead of the late-ETA confirmation.
        JobDetails details = open(logIn(MEMBER, MEMBER_PASSWORD), 1, "5011");   // the visit is on a later day
        ((ViewGroup) details.findViewById(R.id.layoutEtaReject)).getChildAt(0).performClick();
        AlertDialog eta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send SMS to Customer", eta.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Here the server does not take the ETA: the app shows the retry toast and keeps both the
        // server's and the cached etaStatus, and the ETA row stays visible.
        eta.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // "I am already On Job"
        Idle.until(() -> "Please try again after few moment later, Thank you!".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("01", server.job("5011").optString("etaStatus"));
        assertEquals("01", column(JobDetailsContract.contentUri, "5011", "etaStatus"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutEtaReject).getVisibility());
    }

    @Test
    public void contactBridgesTheCallOrDials() throws Exception {
        JobDetails details = open(logIn(MANAGER, MANAGER_PASSWORD), 1, "5003");
        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutContact).getVisibility());
        // Contact opens a dialog: the positive button bridges the call through the server, the
        // negative one dials directly.
        details.findViewById(R.id.contact).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> "Please wait while we connect you with the customer.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The bridge request pairs the customer's number with the logged-in user's number as
        // caller.
        JSONObject call = last("POST", "/v1/users/contactUsers").getJSONObject("body");
        assertEquals("9811100003", call.optString("callto"));
        assertEquals(MANAGER, call.optString("callfrom"));
        details.findViewById(R.id.contact).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent[] dial = new Intent[1];
        // The one-element array lets the lambda hand out the intent, since a lambda can only read
        // effectively final locals. getNextStartedActivity consumes the intent, so it is kept on
        // the first non-null call.
        Idle.until(() -> (dial[0] = shadowOf(details).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
        assertEquals("tel", dial[0].getData().getScheme());
    }

    @Test
    public void navigateOpensMapsOnlyWithALocation() throws Exception {
        MainScreenActivity main = logIn(MEMBER, MEMBER_PASSWORD);
        JobDetails details = open(main, 1, "5009");
        // With a location, navigate starts a VIEW intent whose loc: query has six decimals, and
        // sends it only to the maps package.
        details.findViewById(R.id.imageButtonNavigate).performClick();
        Intent maps = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:28.504000,77.037000", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The same main screen opens a second job; 5011 has no coordinates, so no activity starts
        // and a toast explains why.
        JobDetails noLocation = open(main, 1, "5011");
        noLocation.findViewById(R.id.imageButtonNavigate).performClick();
        assertNull(shadowOf(noLocation).getNextStartedActivity());
        assertEquals("No location details available", ShadowToast.getTextOfLatestToast());
    }

    /** Sends the ETA of a job whose visit time has passed: late ETA confirmed, 30 minutes; waits for the check-in row. */
    private static void sendLateEta(JobDetails details) {
        ((ViewGroup) details.findViewById(R.id.layoutEtaReject)).getChildAt(0).performClick();
        // Because the visit time has passed, the first dialog is the late-ETA confirmation; its
        // label is checked before it is accepted.
        AlertDialog late = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Proceed with Late ETA", late.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        late.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting opens a second dialog, now the latest, with the duration radio buttons.
        AlertDialog eta = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) eta.findViewById(R.id.radioButton30Min)).setChecked(true);
        eta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The check-in row appears only after the server has answered, so waiting for it also
        // waits for the request.
        Idle.until(() -> details.findViewById(R.id.checkInLayout).getVisibility() == View.VISIBLE, 10000);
    }

    /** Taps the drawer's list (1 upcoming, 2 unconfirmed), then the job's row; returns JobDetails once refreshed and bound. */
    static JobDetails open(MainScreenActivity main, int menuItem, String jobId) {
        ListView menu = main.findViewById(R.id.menuItems);
        // performItemClick needs a row view; getView builds a fresh one for the position, with no
        // view to reuse.
        menu.performItemClick(menu.getAdapter().getView(menuItem, null, menu), menuItem, menuItem);
        // The list fills asynchronously, so the position is looked up again only after the job has
        // appeared.
        Idle.until(() -> row(main, jobId) >= 0, 10000);
        ListView list = main.findViewById(R.id.myJobsList);
        int position = row(main, jobId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        JobDetails details = follow(JobDetails.class);
        // All three must hold: the model is bound, the progress bar is hidden and no loader still
        // runs. Otherwise the assertions could race the details refresh.
        Idle.until(() -> details.jobModel != null && details.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && !details.getSupportLoaderManager().hasRunningLoaders(), 10000);
        return details;
    }

    private static int row(MainScreenActivity main, String jobId) {
        ListView list = main.findViewById(R.id.myJobsList);
        // A list or adapter not yet there counts as "not found" (-1), so the waiting in open()
        // keeps polling rather than throwing.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every item is cast to Job, so this only works on lists whose adapter holds Job rows.
            if (((Job) adapter.getItem(i)).getJobId().equals(jobId)) return i;
        }
        return -1;
    }

    private static String text(JobDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** The column of the job's row in the app's provider table, null when there is no row. */
    private static String column(Uri table, String jobId, String name) {
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(table, null, "jobId = ? ", new String[]{jobId}, null)) {
            // Only the first matching row is read. getColumnIndexOrThrow fails on a misspelt
            // column instead of passing for a missing row, which alone gives null.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(name)) : null;
        }
    }

    /** The last request the stand-in got with this method and path. */
    private JSONObject last(String method, String path) {
        List<JSONObject> requests = server.requests();
        // Scanning backwards returns the newest match. For example, after two accepts the second
        // PATCH /v1/jobs is the one returned.
        for (int i = requests.size() - 1; i >= 0; i--) {
            JSONObject r = requests.get(i);
            if (r.optString("method").equals(method) && r.optString("path").equals(path)) return r;
        }
        // No matching request fails the test with the method and path named.
        throw new AssertionError("no " + method + " " + path);
    }
}
