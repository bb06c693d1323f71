/*
 * Checks that actions taken without a connection are kept in OfflineStorage and sent later.
 * queueOffline logs in, caches both lists, then cuts the network and points the app at a closed
 * port before accepting 5001, sending the ETA of 5002 and optionally checking in. networkReturns
 * restores the address and the network and broadcasts CONNECTIVITY_ACTION, which starts the
 * replay. Tests compare the queued rows read by rows() with the requests the server logged from
 * the index returned by queueOffline, so later requests can be told apart.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import in.easyfix.partners.R;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.model.Job;

/** Actions taken with no connection are stored and replayed in order when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class OfflineReplayTest extends AppRun {
    /**
     * JUnit makes a new instance for each test, so these are set up again each time. network holds
     * the connection the phone had before any test cleared it.
     */
    private final Context app = ApplicationProvider.getApplicationContext();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private MainScreenActivity main;

    @Test
    public void queuedWorkIsReplayedInOrderWhenTheNetworkReturns() {
        int before = queueOffline(true);
        // The three actions wait in the order they were taken, and none reached the server: its
        // log has not grown.
        assertEquals(List.of("accept 5001", "eta 5002", "checkIn 5002"), rows());
        assertEquals(before, server.requests().size());
        try (Cursor c = app.getContentResolver().query(JobDetailsContract.contentUri, null, "jobId = ? ", new String[]{"5002"}, null)) {
            assertTrue(c.moveToFirst());
            // The check-in is applied to the local cache at once, before anything is sent.
            assertEquals("2", c.getString(c.getColumnIndexOrThrow("currentStatus")));   // checked in here already
        }
        // Recreating the screen before the network returns shows that the replay still starts
        // after the screen that registered the receiver is rebuilt.
        main.recreate();   // a rotation: the main screen that registered the receiver is made anew
        shadowOf(Looper.getMainLooper()).idle();

        networkReturns();
        Idle.until(() -> rows().isEmpty(), 10000);
        // The photo upload is the last request, so waiting for it means all four requests are
        // logged.
        Idle.until(() -> !server.uploads().isEmpty(), 10000);
        List<JSONObject> sent = server.requests().subList(before, server.requests().size());
        // Replayed in order: accept, ETA and check-in, then the check-in photo's upload.
        assertEquals(4, sent.size());
        assertEquals("PATCH /v1/jobs", sent.get(0).optString("method") + " " + sent.get(0).optString("path"));
        assertEquals("schedule", sent.get(0).optJSONObject("fields").optString("action"));
        // The accept carries the time stamp stored when it was queued.
        assertFalse(sent.get(0).optJSONObject("fields").optString("eventTimeStamp").isEmpty());
        assertEquals("GET /v1/jobs/sendETA", sent.get(1).optString("method") + " " + sent.get(1).optString("path"));
        assertEquals("1 Hr", sent.get(1).optJSONObject("fields").optString("timeDuration"));
        assertEquals("PATCH /v1/jobs", sent.get(2).optString("method") + " " + sent.get(2).optString("path"));
        assertEquals("checkin", sent.get(2).optJSONObject("fields").optString("action"));
        assertEquals("", sent.get(2).optJSONObject("fields").optString("checkinAddress"));   // no address found offline
        assertEquals("/v1/jobs/upload", sent.get(3).optString("path"));
        assertEquals("5002", server.uploads().get(0).jobId);
        assertEquals("1", server.job("5001").optString("currentStatus"));
        assertEquals("11", server.job("5002").optString("etaStatus"));
        assertEquals("2", server.job("5002").optString("currentStatus"));
    }

    @Test
    public void aRowTheServerRefusesIsDroppedAndTheNextGoes() throws Exception {
        int before = queueOffline(false);
        // Meanwhile the job is rejected on the server, so the queued accept is refused (409).
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/v1/jobs"))
                .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"id\":\"5001\",\"action\":\"reject\",\"handymen\":{\"id\":\"101\"}}"))
                .build(), HttpResponse.BodyHandlers.discarding());

        networkReturns();
        Idle.until(() -> rows().isEmpty(), 10000);
        // before + 1 skips the direct reject sent just above, leaving only replayed requests.
        List<JSONObject> sent = server.requests().subList(before + 1, server.requests().size());
        // The refused accept is removed and the run goes on: the ETA is still sent, and 5001 keeps
        // the state the reject gave it.
        assertEquals(2, sent.size());
        assertEquals("schedule", sent.get(0).optJSONObject("fields").optString("action"));
        assertEquals("/v1/jobs/sendETA", sent.get(1).optString("path"));
        assertEquals("0", server.job("5001").optString("currentStatus"));
        assertEquals("11", server.job("5002").optString("etaStatus"));
    }

    @Test
    public void aFailureWithNoAnswerStopsTheRunAndKeepsTheRows() throws Exception {
        int before = queueOffline(false);
        // The phone has a network again, but the stand-in still can't be reached: the first row gets no answer.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast starts the replay while the address still points at the closed port.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A wall-clock deadline: Idle.until keeps the looper running for 1.5 s, giving the first
        // row time to fail.
        long end = System.currentTimeMillis() + 1500;
        Idle.until(() -> System.currentTimeMillis() > end, 5000);
        // A failure with no answer keeps both rows, the failed one included.
        assertEquals(List.of("accept 5001", "eta 5002"), rows());

        // Restoring the address alone, with no broadcast, must not restart the replay: after
        // another half second the log is unchanged.
        System.setProperty("api.base.url", server.baseUrl());
        Idle.until(() -> System.currentTimeMillis() > end + 500, 5000);
        assertEquals(before, server.requests().size());
        networkReturns();
        Idle.until(() -> rows().isEmpty(), 10000);
        // Only the next broadcast resumes the run, and each queued row is sent once.
        assertEquals(before + 2, server.requests().size());
    }

    /** Loads both lists online, loses the network (none on the phone, the stand-in out of reach), accepts 5001 and
     *  sends the ETA of 5002 (then checks in on it); returns the number of requests the stand-in had before. */
    private int queueOffline(boolean withCheckIn) {
        main = logIn(MANAGER, MANAGER_PASSWORD);
        // Both lists are loaded while online, because the details screens opened offline rely on
        // the cached rows.
        showList(main, 1, "5002");
        showList(main, 2, "5001");
        // Counted after the lists have loaded, so only requests from the queued actions can come
        // later.
        int before = server.requests().size();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.setProperty("api.base.url", "http://127.0.0.1:" + closedPort());

        JobDetails unconfirmed = openJob(main, "5001");
        Idle.until(() -> unconfirmed.findViewById(R.id.acceptRejectLayout).getVisibility() == View.VISIBLE, 10000);
        unconfirmed.findViewById(R.id.accept).performClick();
        // The accept ends on a new main screen, which is used for the rest of the steps.
        MainScreenActivity next = follow(MainScreenActivity.class);

        showList(next, 1, "5002");
        JobDetails upcoming = openJob(next, "5002");
        ViewGroup etaRow = upcoming.findViewById(R.id.layoutEtaReject);
        Idle.until(() -> etaRow.getVisibility() == View.VISIBLE, 10000);
        etaRow.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog eta = ShadowDialog.getLatestDialog();
        eta.findViewById(R.id.radioButton1Hr).performClick();
        ((AlertDialog) eta).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the ETA be stored before the check-in starts or the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        if (withCheckIn) checkInWithAPhoto(upcoming);
        return before;
    }

    /** Checks in on the job shown, a second later than its ETA (rows are told apart by the second), with one photo. */
    private void checkInWithAPhoto(JobDetails job) {
        Button checkIn = job.findViewById(R.id.checkIn);
        // Check-in can start only once the button shows the check-in text, after the ETA has been
        // stored.
        Idle.until(() -> checkIn.getVisibility() == View.VISIBLE && checkIn.getText().toString().equals(job.getString(R.string.check_in)), 10000);
        // 1100 ms gives a margin over the one-second step the rows are told apart by.
        long nextSecond = System.currentTimeMillis() + 1100;
        Idle.until(() -> System.currentTimeMillis() > nextSecond, 5000);
        // The location permission is granted so check-in gets past the location step, though no
        // address is found offline.
        shadowOf((Application) app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        checkIn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            picture();      // the camera's part: the photo taken is in the device's folder, where the picker finds it
        } catch (IOException e) {
            // IOException is checked and this method declares none, so a failed picture fails the
            // test.
            throw new AssertionError(e);
        }
        job.findViewById(R.id.buttonTakePicture).performClick();
        answerPicker(job);
        job.findViewById(R.id.buttonStartJob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in in reach again, and Android's part: the network is up and CONNECTIVITY_ACTION goes to the registered receivers. */
    private void networkReturns() {
        // The address is restored first, so the replay the broadcast triggers reaches the server;
        // the idle then delivers the broadcast.
        System.setProperty("api.base.url", server.baseUrl());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int closedPort() {
        // Bound to loopback on port 0 with a backlog of 1 and closed at the end of the try, so the
        // returned port has no listener and connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void showList(MainScreenActivity main, int item, String jobId) {
        ListView menu = main.findViewById(R.id.menuItems);
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        // Waits until the chosen list has been loaded and holds the job.
        Idle.until(() -> position(main, jobId) >= 0, 10000);
    }

    private static JobDetails openJob(MainScreenActivity main, String jobId) {
        // The list is looked up inside fragmentContainer, so only the list currently shown is
        // used.
        ListView list = main.findViewById(R.id.fragmentContainer).findViewById(R.id.myJobsList);
        int at = position(main, jobId);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        return follow(JobDetails.class);
    }

    private static int position(MainScreenActivity main, String jobId) {
        ListView list = main.findViewById(R.id.fragmentContainer).findViewById(R.id.myJobsList);
        // A missing list or adapter counts as not found (-1), so the wait in showList keeps
        // polling.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((Job) list.getAdapter().getItem(i)).getJobId().equals(jobId)) return i;
        }
        return -1;
    }

    /** The OfflineStorage rows in the app's order, as "checkStatus jobId". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // No sort order is passed, so rows come back in the provider's default order.
        try (Cursor c = app.getContentResolver().query(OfflineStorageContract.contentUri, OfflineStorageContract.projectionColumns, null, null, null)) {
            while (c.moveToNext()) {
                // Each row becomes "checkStatus jobId", for example "eta 5002".
                rows.add(c.getString(c.getColumnIndex("checkStatus")) + " " + c.getString(c.getColumnIndex("jobId")));
            }
        }
        return rows;
    }
}
