/*
 * Robolectric tests that walk a job from JobDetails through check-out: the amount screen, the
 * photo screen and the work-done dialog, followed by either the signature and final check-out or
 * the revisit screen. Results are checked on the server's job record, its recorded requests and
 * uploads, the app's JobDetailsContract and OfflineStorageContract rows, and toasts and visible
 * views. Offline cases clear the active network and may later restore it. The static helpers
 * openJob, checkOut, takePhoto, answer, sign and revisit chain in that order, each waiting for the
 * screen it returns, and each later helper needs the screen an earlier one produced.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import in.easyfix.partners.R;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.photos.CheckOutFragment;
import velterel.channelplay.easyfix.photos.RescheduleFragment;
import velterel.channelplay.easyfix.photos.SignatureFragment;
import velterel.channelplay.easyfix.photos.CheckOutPicturesFragment;

/** Check-out (amount, photos, work-done and revisit answers), signature and final check-out, revisit. */
@RunWith(RobolectricTestRunner.class)
public class CheckOutTest extends AppRun {

    /** Amount from services, variable charge and material charge; photos; revisit reasons; on to the revisit. */
    @Test
    public void checkOutCollectsAmountPhotosAndAnswers() throws Exception {
        // Job 5009 belongs to the team member; before any input its check-out asks for Rs. 400.
        JobDetails details = openJob(MEMBER, MEMBER_PASSWORD, "5009");
        details.findViewById(R.id.checkIn).performClick();
        Fragment checkOut = shown(details, CheckOutFragment.class);
        TextView amount = checkOut.getView().findViewById(R.id.messageAmount);
        assertEquals("Please collect Rs. 400 from the customer", amount.getText().toString());
        RecyclerView costs = checkOut.getView().findViewById(R.id.jobCostList);
        EditText variable = null;
        // The one cost field left enabled is taken as the variable charge; disabled rows cannot be
        // typed into.
        for (int i = 0; i < costs.getChildCount(); i++) {
            EditText cost = costs.getChildAt(i).findViewById(R.id.jobCost);
            if (cost.isEnabled()) variable = cost;
        }
        EditText material = checkOut.getView().findViewById(R.id.materialCharge);
        material.setText("99999999999");   // too long for an amount: left out of the total, as the charge's own check does
        variable.setText("150");
        // 400 from the services plus the variable 150; the eleven-digit material charge adds
        // nothing.
        assertEquals("Please collect Rs. 550 from the customer", amount.getText().toString());
        material.setText("50");
        // 400 + 150 + 50 = 600.
        assertEquals("Please collect Rs. 600 from the customer", amount.getText().toString());
        checkOut.getView().findViewById(R.id.checkOut).performClick();
        // The check-out button moves the job on to the photo screen.
        Fragment pictures = shown(details, CheckOutPicturesFragment.class);
        takePhoto(details, pictures);
        // One picked photo gives one row in the photo list.
        assertEquals(1, ((RecyclerView) pictures.getView().findViewById(R.id.recyclerViewPictures)).getAdapter().getItemCount());

        pictures.getView().findViewById(R.id.buttonStartJob).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButtonSomeWork).performClick();
        dialog.findViewById(R.id.radioButtonRevisitYes).performClick();
        Spinner reasons = dialog.findViewById(R.id.spinnerReason);
        // Four entries, with "Customer not available" at position 2.
        assertEquals(4, reasons.getCount());
        assertEquals("Customer not available", reasons.getItemAtPosition(2));
        reasons.setSelection(2);
        // Idling lets the spinner's selection be handled before the remarks are typed and the
        // dialog confirmed.
        idle();
        ((EditText) dialog.findViewById(R.id.editTextRemarks)).setText("Back on Monday");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Continuing with a revisit chosen leads to the revisit screen, not the signature.
        Fragment revisit = shown(details, RescheduleFragment.class);
        // The revisit screen receives the collected check-out as a JSON string argument.
        JSONObject sent = new JSONObject(revisit.getArguments().getString("jsonObject"));
        assertEquals(50, sent.getInt("materialCharge"));
        // The variable row's service 403 carries the typed 150, and service 401 keeps its 400.
        assertEquals("{\"services\":[{\"service_id\":403,\"service_amount\":150},{\"service_id\":401,\"service_amount\":400}]}",
                sent.getJSONObject("service_type").toString());
        // Choosing some work and a revisit reason fills statusReason, reschReason and
        // reschRemarks.
        assertEquals("Some work done", sent.getString("statusReason"));
        assertEquals("Customer not available", sent.getString("reschReason"));
        assertEquals("Back on Monday", sent.getString("reschRemarks"));
    }

    /** The customer signs; the check-out goes with the signature, the photos are uploaded, the job cleared. */
    @Test
    public void signatureChecksOutTheJob() throws Exception {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        sign(details);
        // Polls the server's job record until the check-out has set it to Completed.
        Idle.until(() -> "Completed".equals(server.job("5005").optString("status")), 10000);
        // lastRequest returns the latest /v1/jobs request, which is the check-out itself.
        JSONObject sent = lastRequest("/v1/jobs").getJSONObject("body");
        // The material charge typed by answer goes out as the string "100".
        assertEquals("100", sent.getString("materialCharge"));
        assertEquals("All work done", sent.getString("statusReason"));
        // base64Str holds the signature image; only its leading characters are checked.
        assertTrue(sent.getString("base64Str").startsWith("/9j/"));
        follow(MainScreenActivity.class);
        // After the followed main screen, no second main screen may have been started.
        Intent again = shadowOf(details.getApplication()).getNextStartedActivity();
        assertTrue(again == null || !again.getComponent().getClassName().equals(MainScreenActivity.class.getName()));
        assertEquals("Successfully Checked Out", ShadowToast.getTextOfLatestToast());
        assertTrue(photoUploaded("5005"));
        // The job's local rows are deleted after a successful check-out.
        assertEquals(0, rows(details, "5005"));
    }

    /** Check-out refused: the job was rescheduled elsewhere meanwhile; the signature pad comes back, the job stays. */
    @Test
    public void refusedCheckOutShowsTheSignatureAgain() throws Exception {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        // Reschedules job 5005 on the server directly, not through the app, so the app's later
        // check-out finds the job changed.
        new URL(server.baseUrl() + "/v1/jobs/revisitJob?jobId=5005&requestedTimestamp=2030-01-02%2009:00:00").openStream().close();
        // With the permission already granted, no request should be raised, and sign returns right
        // after Submit.
        shadowOf(details.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);   // at an earlier check-out
        sign(details);
        View signature = shown(details, SignatureFragment.class).getView();
        // Waits for the pad to be shown again after the server has refused.
        Idle.until(() -> signature.findViewById(R.id.linearLayoutSignature).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, signature.findViewById(R.id.relativeLayout).getVisibility());
        // The job keeps its one local row.
        assertEquals(1, rows(details, "5005"));
    }

    /** Check-out offline: the check-out is queued for the replay and the job's local data cleared. */
    @Test
    public void offlineCheckOutIsQueued() throws Exception {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        // With no active network the app takes itself to be offline.
        shadowOf((ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sign(details);
        // Even offline, the app returns to the main screen.
        follow(MainScreenActivity.class);
        // One queued row with status Completed stands in for the check-out that could not be sent.
        assertEquals("Completed", queued(details, "5005"));
        assertEquals(0, rows(details, "5005"));
        // The server never received it: the job is still Inspected.
        assertEquals("Inspected", server.job("5005").getString("status"));
    }

    /** Revisit: date and time chosen; the revisit is sent, the check-out photos uploaded, the job back in upcoming. */
    @Test
    public void revisitReschedulesTheJob() throws Exception {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        Fragment revisit = revisit(details);
        // Submits the revisit with the date and time that revisit() picked.
        revisit.getView().findViewById(R.id.buttonSubmitReschedule).performClick();
        Idle.until(() -> "Re-Scheduled".equals(server.job("5005").optString("status")), 10000);
        // The chosen 10:30 reaches the server in requested_date; since the day is tomorrow's, only
        // the ending is checked.
        assertTrue(server.job("5005").getString("requested_date").endsWith(" 10:30"));
        // answer() always chooses all work done.
        assertEquals("All work done", server.job("5005").getString("statusReason"));
        MainScreenActivity main = follow(MainScreenActivity.class);
        assertTrue(photoUploaded("5005"));
        // The job shows up again in the upcoming list.
        assertTrue(upcomingRow(main, "5005") >= 0);
    }

    /** Revisit offline: the revisit is queued, and replayed with its photos when the network returns. */
    @Test
    public void offlineRevisitIsQueued() throws Exception {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        Fragment revisit = revisit(details);
        ConnectivityManager connectivity = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        revisit.getView().findViewById(R.id.buttonSubmitReschedule).performClick();
        follow(MainScreenActivity.class);
        // Queued as Reschedule while the server still has the job as Inspected.
        assertEquals("Reschedule", queued(details, "5005"));
        assertEquals("Inspected", server.job("5005").getString("status"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast is what starts the replay of queued rows.
        details.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Idle.until(() -> "Re-Scheduled".equals(server.job("5005").optString("status")), 10000);
        // The replay also uploads the check-out photos.
        assertTrue(photoUploaded("5005"));
    }

    /** Revisit refused: the job was rescheduled elsewhere meanwhile; the server's message is shown. */
    @Test
    public void refusedRevisitShowsTheServerMessage() throws Exception {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        Fragment revisit = revisit(details);
        // Reschedules on the server after the revisit screen is open and before Submit is pressed.
        new URL(server.baseUrl() + "/v1/jobs/revisitJob?jobId=5005&requestedTimestamp=2030-01-02%2009:00:00").openStream().close();
        revisit.getView().findViewById(R.id.buttonSubmitReschedule).performClick();
        Idle.until(() -> "This job cannot be scheduled.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After the refusal the local row stays.
        assertEquals(1, rows(details, "5005"));
    }

    /** A cost list longer than its screen, scrolled: each row shows and sends its own service's amount. */
    @Test
    public void scrolledCostListKeepsEachRowsAmount() throws Exception {
        // This account's job 5012 has enough services that the cost list scrolls past its screen.
        JobDetails details = openJob(TransactionsTest.NEW_MEMBER, TransactionsTest.NEW_MEMBER_PASSWORD, "5012");
        details.findViewById(R.id.checkIn).performClick();
        Fragment checkOut = shown(details, CheckOutFragment.class);
        RecyclerView costs = checkOut.getView().findViewById(R.id.jobCostList);
        ((EditText) costs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.jobCost)).setText("70");
        // Scrolling 5000 pixels reaches the end of the list, so the views of top rows can be
        // recycled for lower ones.
        costs.scrollBy(0, 5000);
        idle();
        EditText last = costs.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.jobCost);
        assertEquals("", last.getText().toString());   // a type-0 row shows its own (empty) value, not a recycled row's
        last.setText("30");
        ((EditText) checkOut.getView().findViewById(R.id.materialCharge)).setText("0");
        checkOut.getView().findViewById(R.id.checkOut).performClick();
        // The photo screen receives the same JSON string argument the revisit screen does.
        JSONObject sent = new JSONObject(shown(details, CheckOutPicturesFragment.class).getArguments().getString("jsonObject"));
        String services = sent.getJSONObject("service_type").getJSONArray("services").toString();
        // The first service, 507, carries 70 from position 0, and the last, 501, carries 30 from
        // position 6; each amount stayed with its own row through recycling.
        assertTrue(services, services.startsWith("[{\"service_id\":507,\"service_amount\":70},"));
        assertTrue(services, services.endsWith(",{\"service_id\":501,\"service_amount\":30}]"));
    }

    /** An empty material charge is refused: the check-out stays on its screen. */
    @Test
    public void emptyMaterialChargeIsRefused() {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        details.findViewById(R.id.checkIn).performClick();
        Fragment checkOut = shown(details, CheckOutFragment.class);
        // Pressed with the material charge left empty.
        checkOut.getView().findViewById(R.id.checkOut).performClick();
        idle();
        assertEquals("Invalid cost entries!!!", ShadowToast.getTextOfLatestToast());
        // The same fragment still fills the container.
        assertSame(checkOut, details.getSupportFragmentManager().findFragmentById(R.id.frameLayout));
    }

    /** Check-out without a photo: the work-done questions do not open. */
    @Test
    public void checkOutWithoutPhotoIsRefused() {
        JobDetails details = openJob(MANAGER, MANAGER_PASSWORD, "5005");
        // A material charge of "0" gets past the amount screen, but no photo is taken.
        Fragment pictures = checkOut(details, "0");
        pictures.getView().findViewById(R.id.buttonStartJob).performClick();
        assertEquals(details.getString(R.string.image_mandate), ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown, so the work-done questions were never asked.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Logs in, opens the upcoming list from the home tile and the job from its row. */
    static JobDetails openJob(String mobile, String password, String jobId) {
        MainScreenActivity main = logIn(mobile, password);
        // upcomingRow opens the list and returns the job's position in it.
        int row = upcomingRow(main, jobId);
        ListView list = main.findViewById(R.id.myJobsList);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        JobDetails details = follow(JobDetails.class);
        TextView button = details.findViewById(R.id.checkIn);
        // The button reads check_out_job once JobDetails has loaded the job far enough to offer
        // check-out.
        Idle.until(() -> button.getText().toString().equals(details.getString(R.string.check_out_job)), 10000);
        return details;
    }

    /** Opens the upcoming list from the home tile; the job's row once the list shows it. */
    static int upcomingRow(MainScreenActivity main, String jobId) {
        ((GridView) main.findViewById(R.id.homegridview)).performItemClick(null, 0, 0);
        // A one-element array so the lambda can hand back the position.
        int[] row = {-1};
        Idle.until(() -> {
            ListView list = main.findViewById(R.id.myJobsList);
            // The list may not exist yet; the null check keeps the loop polling instead of
            // failing.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                // i is never negative, so the assignment always gives true and ends the wait once
                // the job is found; row[0] stays -1 if the job never appears.
                if (((Job) list.getAdapter().getItem(i)).getJobId().equals(jobId)) return (row[0] = i) >= 0;
            }
            return false;
        }, 10000);
        return row[0];
    }

    /** Presses Check out (on JobDetails; a notification's main screen shows the check-out at once), types the material
     *  charge and presses the check-out button; returns the photo screen. */
    static Fragment checkOut(FragmentActivity screen, String materialCharge) {
        if (screen instanceof JobDetails) screen.findViewById(R.id.checkIn).performClick();
        Fragment checkOut = shown(screen, CheckOutFragment.class);
        ((EditText) checkOut.getView().findViewById(R.id.materialCharge)).setText(materialCharge);
        checkOut.getView().findViewById(R.id.checkOut).performClick();
        return shown(screen, CheckOutPicturesFragment.class);
    }

    /** Puts a picture in the device's folder, presses Take photo and answers with the picker. */
    static void takePhoto(FragmentActivity screen, Fragment pictures) throws Exception {
        // picture() runs first so the picker finds a new file.
        picture();
        pictures.getView().findViewById(R.id.buttonTakePicture).performClick();
        answerPicker(screen);
    }

    /** Check-out with material charge 100 and a photo, all work done, revisit as given; the dialog's Continue pressed. */
    static void answer(FragmentActivity screen, int revisit) throws Exception {
        Fragment pictures = checkOut(screen, "100");
        takePhoto(screen, pictures);
        // This button on the photo screen opens the work-done dialog.
        pictures.getView().findViewById(R.id.buttonStartJob).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButtonAllWork).performClick();
        // revisit is the view id of the Yes or No revisit radio button.
        dialog.findViewById(revisit).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Checks out with no revisit, signs on the pad, presses Submit and grants the storage permission if asked. */
    static void sign(JobDetails details) throws Exception {
        answer(details, R.id.radioButtonRevisitNo);
        SignatureFragment signature = (SignatureFragment) shown(details, SignatureFragment.class);
        // The drawing view is the first child of canvasLayout.
        View pad = ((ViewGroup) signature.getView().findViewById(R.id.canvasLayout)).getChildAt(0);
        // A single stroke from (10,10) to (60,40) over 90 ms, so the pad holds a drawn signature
        // before Submit.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 60, 40, 0));
        signature.getView().findViewById(R.id.buttonGetSign).performClick();
        // Robolectric records a permission request but never answers it, so the grant and the
        // callback are delivered by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        // When Submit raised no request there is nothing to answer.
        if (asked == null) return;
        shadowOf(details.getApplication()).grantPermissions(asked.requestedPermissions);
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Checks out with a revisit (all work done, confirmed) and picks tomorrow at 10:30; returns the revisit screen. */
    static Fragment revisit(FragmentActivity screen) throws Exception {
        answer(screen, R.id.radioButtonRevisitYes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fragment revisit = shown(screen, RescheduleFragment.class);
        // Tomorrow by the device clock, so the chosen date is always in the future.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        revisit.getView().findViewById(R.id.buttonAppointmentDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling after each picker lets the fragment take the chosen value before the next button
        // is pressed.
        idle();
        revisit.getView().findViewById(R.id.buttonAppointmentTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 10:30 in 24-hour form.
        time.updateTime(10, 30);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return revisit;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits for the fragment of this class to be shown in the screen's container (JobDetails' or the main screen's). */
    static Fragment shown(FragmentActivity screen, Class<? extends Fragment> type) {
        // JobDetails hosts its fragments in frameLayout, the main screen in fragmentContainer.
        int container = screen instanceof JobDetails ? R.id.frameLayout : R.id.fragmentContainer;
        Idle.until(() -> type.isInstance(screen.getSupportFragmentManager().findFragmentById(container)), 5000);
        return screen.getSupportFragmentManager().findFragmentById(container);
    }

    /** Whether a zip holding a check-out photo of the job reached the server. */
    boolean photoUploaded(String jobId) throws Exception {
        // Waits for any upload at all, then looks through every upload received.
        Idle.until(() -> !server.uploads().isEmpty(), 10000);
        for (StandInServer.Upload upload : server.uploads()) {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.bytes));
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Both conditions must hold: the upload was for this job, and an entry's name
                // contains CheckOut_ followed by the job id and an underscore.
                if (upload.jobId.equals(jobId) && e.getName().contains("CheckOut_" + jobId + "_")) return true;
            }
        }
        return false;
    }

    JSONObject lastRequest(String path) throws Exception {
        JSONObject last = null;
        // Each match overwrites the previous one, so the last matching request wins; the result is
        // null when none matched.
        for (JSONObject r : server.requests()) if (r.getString("path").equals(path)) last = r;
        return last;
    }

    static int rows(Context context, String jobId) {
        // Counts the local JobDetailsContract rows for the job; the cursor is closed after
        // counting.
        try (Cursor c = context.getContentResolver().query(JobDetailsContract.contentUri, null, "jobId = ? ", new String[]{jobId}, null)) {
            return c.getCount();
        }
    }

    /** The status of the one row the job has queued for the replay. */
    static String queued(Context context, String jobId) {
        try (Cursor c = context.getContentResolver().query(OfflineStorageContract.contentUri, null, "jobId = ? ", new String[]{jobId}, null)) {
            // Exactly one queued row is required before its status is read.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // getColumnIndexOrThrow fails if the checkStatus column is missing.
            return c.getString(c.getColumnIndexOrThrow("checkStatus"));
        }
    }
}
