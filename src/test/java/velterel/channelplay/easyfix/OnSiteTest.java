/*
 * Robolectric tests that drive the app from log-in to an upcoming job, then through check-in
 * photos, check-in and the inspection questionnaire. They assert on saved files, toasts, dialogs,
 * the app's content-provider tables and what StandInServer received. Each test builds its screen
 * in layers: openUpcoming logs in and taps into the job, checkInScreen adds location, permission
 * and the check-in confirmations, and questionnaire opens the inspection once its questions are
 * stored. Two shadows change the platform only for tests that name them in @Config: KnownPlace
 * gives the geocoder one fixed address, and FullStorage makes inserts into OfflineStorage fail.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import in.easyfix.partners.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import standin.StandInServer;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.OfflineStorageContract;

/** Check-in photos, check-in, inspection questionnaire; from the log-in, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnSiteTest extends AppRun {

    /** The device's geocoder knowing the place (Robolectric's own finds no address). */
    @Implements(Geocoder.class)
    public static class KnownPlace {
        /**
         * Replaces Geocoder.getFromLocation for the tests that name this shadow. It ignores
         * maxResults and always returns a single US-locale address with a fixed address line and
         * postal code, which the check-in test later expects to find on the server's job.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "House 12, Sushant Lok 1, Gurugram");
            address.setPostalCode("122002");
            // The queried coordinates are echoed back unchanged, so the address sits exactly at
            // whatever location the test simulated.
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /** The device's storage full: the app's database takes no more offline rows. */
    @Implements(SQLiteDatabase.class)
    public static class FullStorage {
        /**
         * The real database being shadowed; it is needed to hand every non-OfflineStorage insert
         * on to the real implementation.
         */
        @RealObject private SQLiteDatabase database;

        /**
         * Only the OfflineStorage table fails, with SQLiteFullException; every other table still
         * saves normally, so log-in and job rows keep working while queued check-ins cannot be
         * written.
         */
        @Implementation
        protected long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
            if (table.equals("OfflineStorage")) throw new SQLiteFullException("database or disk is full");
            // The call goes through the reflector's @Direct method, which runs SQLiteDatabase's
            // original insertOrThrow; calling insertOrThrow on the database directly would land in
            // this shadow again and recurse.
            return reflector(Database.class, database).insertOrThrow(table, nullColumnHack, values);
        }

        /**
         * Reflector accessor bound to SQLiteDatabase, through which the shadow reaches the
         * unshadowed method.
         */
        @ForType(SQLiteDatabase.class)
        interface Database {
            @Direct long insertOrThrow(String table, String nullColumnHack, ContentValues values);
        }
    }

    /**
     * Two pictures taken at check-in must become two files named CheckIn_5003_<digits>.jpg, each
     * decoding to a width of 640, and two preview rows. A long press confirmed with the positive
     * button must then leave one file and one row.
     */
    @Test
    @Config(shadows = KnownPlace.class)
    public void photosAreSavedShownAndDeletedAfterConfirming() throws Exception {
        JobDetails details = checkInScreen("5003");
        takePictures(details, 2);
        // listFiles returns a snapshot taken at this moment, so saved still holds both names after
        // the deletion below.
        File[] saved = app().getExternalFilesDir("fieldService/5003_null").listFiles();
        assertEquals(2, saved.length);
        assertTrue(saved[0].getName().matches("CheckIn_5003_\\d+\\.jpg"));
        assertEquals(640, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        RecyclerView preview = details.findViewById(R.id.recyclerViewPictures);
        assertEquals(2, preview.getAdapter().getItemCount());
        longPress(preview, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The folder is listed again through the parent, because saved was filled before the
        // deletion and would still report 2.
        assertEquals(1, saved[0].getParentFile().listFiles().length);
        assertEquals(1, preview.getAdapter().getItemCount());
    }

    /**
     * Inserts into OfflineStorage fail and there is no active network, so starting the job can
     * neither reach the server nor write a queued row. The test expects the checkInFail toast and
     * a progress bar hidden with GONE.
     */
    @Test
    @Config(shadows = FullStorage.class)
    public void aCheckInThatCannotBeKeptSaysSo() throws Exception {
        JobDetails details = checkInScreen("5003");
        takePictures(details, 1);
        // Null active network info makes the device appear offline to anything that checks
        // ConnectivityManager.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        details.findViewById(R.id.buttonStartJob).performClick();
        assertEquals(app().getString(R.string.checkInFail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, details.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * Six pictures is the cap. After four, a pick of three is accepted as two, so the folder holds
     * 6. A further press starts no picker and shows the image_max_limit toast.
     */
    @Test
    public void moreThanSixPicturesAreRefused() throws Exception {
        JobDetails details = checkInScreen("5003");
        takePictures(details, 4);
        assertEquals(2, takePictures(details, 3).size());   // the picker is asked for the 6 less the 4 taken
        assertEquals(6, app().getExternalFilesDir("fieldService/5003_null").listFiles().length);
        details.findViewById(R.id.buttonTakePicture).performClick();
        // getNextStartedActivity returns null when no activity was started since the last one was
        // taken, so null here means the button opened no picker.
        assertNull("no picker", shadowOf(details).getNextStartedActivity());
        assertEquals(app().getString(R.string.image_max_limit), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A check-in confirmed with the geocoder shadow must open the next JobDetails and leave the
     * server's job at status "2", with the geocoded address and pincode. Its GPS location must be
     * the simulated latitude and longitude joined by a comma, and one upload must hold both
     * photos.
     */
    @Test
    @Config(shadows = KnownPlace.class)
    public void checkInTellsTheServerAndUploadsThePhotos() throws Exception {
        JobDetails details = checkInScreen("5003");
        takePictures(details, 2);
        details.findViewById(R.id.buttonStartJob).performClick();
        JobDetails next = follow(JobDetails.class);
        // The test waits until exactly one upload has arrived before reading the job, so the
        // status and the zip are both checked after the app has finished sending.
        Idle.until(() -> server.uploads().size() == 1, 10000);
        JSONObject job = server.job("5003");
        assertEquals("2", job.getString("currentStatus"));
        assertEquals("House 12, Sushant Lok 1, Gurugram", job.getString("checkinAddress"));
        assertEquals("122002", job.getString("checkinPincode"));
        assertEquals("28.464,77.075", job.getString("checkinGpsLocation"));
        // entries returns the zip's names sorted, so index 0 is the alphabetically first photo.
        List<String> entries = entries(server.uploads().get(0).bytes);
        assertEquals(2, entries.size());
        assertTrue(entries.get(0).startsWith("CheckIn_5003_"));
        Button step = next.findViewById(R.id.checkIn);
        // On the new screen the checkIn button must come to read check_out_job, the step that
        // follows check-in.
        Idle.until(() -> step.isShown() && step.getText().toString().equals(app().getString(R.string.check_out_job)), 10000);
    }

    /**
     * Two answers are given, the first with a proof picture. Submitting must produce one upload
     * whose list holds both answers in order, and whose zip has a single entry under
     * 5004_proofDoc_80/5004_Question_. Job 5004 on the server must then reach status "20", and the
     * new screen must offer check-out.
     */
    @Test
    public void inspectionUploadsTheAnswersAndTheProof() throws Exception {
        JobDetails details = questionnaire();
        answer(details, "Yes, brick wall", null);
        // A picture is placed in the device's folder before the proof button opens the picker, and
        // answerPicker answers it with that picture.
        picture();
        details.findViewById(R.id.buttonProof).performClick();
        answerPicker(details);
        details.findViewById(R.id.buttonNext).performClick();
        // The second answer also carries comments; the first call passes null, which leaves the
        // comments field untouched.
        answer(details, "Yes", "Socket behind the unit");
        details.findViewById(R.id.buttonQuestionSubmit).performClick();
        JobDetails next = follow(JobDetails.class);
        Idle.until(() -> server.uploads().size() == 1, 10000);
        StandInServer.Upload upload = server.uploads().get(0);
        JSONArray answers = upload.answers.getJSONArray("list");
        assertEquals(2, answers.length());
        assertEquals("Yes, brick wall", answers.getJSONObject(0).getString("answer"));
        assertEquals("Socket behind the unit", answers.getJSONObject(1).getString("comments"));
        List<String> entries = entries(upload.bytes);
        assertEquals(1, entries.size());
        assertTrue(entries.get(0).startsWith("5004_proofDoc_80/5004_Question_"));
        Idle.until(() -> "20".equals(server.job("5004").optString("currentStatus")), 10000);
        Button step = next.findViewById(R.id.checkIn);
        Idle.until(() -> step.isShown() && step.getText().toString().equals(app().getString(R.string.check_out_job)), 10000);
    }

    /**
     * The proof and comments given on the second question must not show on the first. Going back
     * must restore the first answer only, with empty comments and the proof image hidden with
     * GONE.
     */
    @Test
    public void goingBackShowsThatQuestionsOwnAnswerAndProof() throws Exception {
        JobDetails details = questionnaire();
        answer(details, "Yes, brick wall", null);
        details.findViewById(R.id.buttonNext).performClick();
        answer(details, "Yes", "Socket behind the unit");
        picture();
        details.findViewById(R.id.buttonProof).performClick();
        answerPicker(details);
        details.findViewById(R.id.buttonPrevious).performClick();
        assertEquals("Yes, brick wall", ((EditText) details.findViewById(R.id.editTextAnswer)).getText().toString());
        assertEquals("", ((EditText) details.findViewById(R.id.editTextComments)).getText().toString());
        assertEquals("question 80 shows no proof of question 802", View.GONE, details.findViewById(R.id.imageViewBitmap).getVisibility());
    }

    /**
     * Pressing next with the required answer empty must toast the mandatory message and leave the
     * same question text on screen.
     */
    @Test
    public void aRequiredAnswerLeftEmptyStaysOnTheQuestion() throws Exception {
        JobDetails details = questionnaire();
        TextView question = details.findViewById(R.id.textViewQuestion);
        String first = question.getText().toString();
        details.findViewById(R.id.buttonNext).performClick();
        assertEquals("Please Enter the Answer, it is mandatory", ShadowToast.getTextOfLatestToast());
        assertEquals(first, question.getText().toString());
    }

    /**
     * With the server stopped, submitting must queue the answers in OfflineStorage under
     * checkStatus "inspection", and the job's local status must still become "20". The queued row
     * keeps the action JSON in checkOutObject and the answers JSON in checkOutTime. A new server
     * and a connectivity broadcast must then bring the answers and the status to the server.
     */
    @Test
    public void inspectionWithNoAnswerFromTheServerQueuesTheAnswers() throws Exception {
        JobDetails details = questionnaire();
        answer(details, "Yes, brick wall", null);
        details.findViewById(R.id.buttonNext).performClick();
        answer(details, "Yes", "Socket behind the unit");
        server.stop();
        details.findViewById(R.id.buttonQuestionSubmit).performClick();
        follow(JobDetails.class);
        JSONObject queued = queued("5004", "inspection");
        assertEquals("inspection", new JSONObject(queued.getString("checkOutObject")).getString("action"));
        JSONArray answers = new JSONObject(queued.getString("checkOutTime")).getJSONArray("list");
        assertEquals("Yes, brick wall", answers.getJSONObject(0).getString("answer"));
        assertEquals("20", column("5004", "currentStatus"));
        server = StandInServer.start(0);     // the server in reach again: the replay sends the answers
        // The property is set before the broadcast, so whatever the broadcast triggers uses the
        // new server's address.
        System.setProperty("api.base.url", server.baseUrl());
        app().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Idle.until(() -> !server.uploads().isEmpty(), 10000);
        assertEquals("Yes, brick wall", server.uploads().get(0).answers.getJSONArray("list").getJSONObject(0).getString("answer"));
        assertEquals("20", server.job("5004").getString("currentStatus"));
    }

    // ---------------------------------------------------------------- helpers

    private static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Logs in, taps the Upcoming tile and the job's row: the JobDetails the app opens. */
    private static JobDetails openUpcoming(String jobId) {
        // Tile 0 is the one tapped as Upcoming. Idling the main looper lets the click's work run
        // before the list is read.
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        GridView tiles = main.findViewById(R.id.homegridview);
        tiles.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = main.findViewById(R.id.myJobsList);
        // The job's row may appear only after the list loads, so the test polls row until it
        // returns a position. It then calls row again, because the poll keeps no index.
        Idle.until(() -> row(rows, jobId) >= 0, 10000);
        int at = row(rows, jobId);
        // A real row view is built from the adapter and passed in, with the position used as both
        // position and id, as a tap on that row would do.
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
        return follow(JobDetails.class);
    }

    /** Opens the started job, waits for its questionnaire to arrive, presses the inspection button and confirms. */
    private JobDetails questionnaire() {
        // Job 5004 is the job whose inspection these tests use.
        JobDetails details = openUpcoming("5004");
        Button inspect = details.findViewById(R.id.buttonInspection);
        Idle.until(() -> inspect.isShown() && stored("5004"), 10000);   // the questionnaire the app keeps for the job
        shadowOf(Looper.getMainLooper()).idle();
        inspect.performClick();
        // Confirms the dialog that the inspection button opens; the following idle lets the first
        // question appear before the test reads it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /**
     * Comments are set only when non-null, so passing null keeps whatever the field already holds.
     */
    private static void answer(Activity screen, String answer, String comments) {
        ((EditText) screen.findViewById(R.id.editTextAnswer)).setText(answer);
        if (comments != null) ((EditText) screen.findViewById(R.id.editTextComments)).setText(comments);
    }

    /** The OfflineStorage row queued for the job with this checkStatus: {checkOutObject, imagePath, checkOutTime}. */
    private static JSONObject queued(String jobId, String checkStatus) throws Exception {
        // The rows are read through the app's content resolver, so the test sees exactly what the
        // app stored; try-with-resources closes the cursor.
        try (Cursor c = app().getContentResolver().query(OfflineStorageContract.contentUri, OfflineStorageContract.projectionColumns,
                "jobId = ? AND checkStatus = ?", new String[]{jobId, checkStatus}, null)) {
            // The test fails with "queued <checkStatus>" when no row matches. Only the first
            // matching row is read.
            assertTrue("queued " + checkStatus, c.moveToFirst());
            JSONObject row = new JSONObject();
            // Copies the three columns by name into a JSON object so callers can read them back as
            // strings.
            for (String key : new String[]{"checkOutObject", "imagePath", "checkOutTime"}) row.put(key, c.getString(c.getColumnIndex(key)));
            return row;
        }
    }

    /**
     * True once the OfflineInspectionContract table holds any row for the job; a null cursor
     * counts as not stored.
     */
    private static boolean stored(String jobId) {
        try (Cursor c = app().getContentResolver().query(velterel.channelplay.easyfix.contracts.OfflineInspectionContract.contentUri,
                null, "jobId = ?", new String[]{jobId}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    /**
     * Linear scan that returns the first position whose Job has this id, or -1. It also returns -1
     * while the list has no adapter yet, which lets it be polled safely.
     */
    private static int row(ListView rows, String jobId) {
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            if (((velterel.channelplay.easyfix.model.Job) rows.getAdapter().getItem(i)).getJobId().equals(jobId)) return i;
        }
        return -1;
    }

    /** Opens the job whose ETA is sent, stands at its place, presses Check in, confirms, grants the location. */
    private static JobDetails checkInScreen(String jobId) {
        // The location is simulated before the job opens, so the check-in has a position to use.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.464);
        here.setLongitude(77.075);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
        JobDetails details = openUpcoming(jobId);
        Button checkIn = details.findViewById(R.id.checkIn);
        // The test waits for the button to read check_in, the state of a job whose ETA has been
        // sent.
        Idle.until(() -> checkIn.isShown() && checkIn.getText().toString().equals(app().getString(R.string.check_in)), 10000);
        checkIn.performClick();
        // The first confirmation comes without location permission: the activity must request it
        // with code 99. The started activity is then taken off the queue, so later checks see only
        // newer starts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(99, shadowOf(details).getLastRequestedPermission().requestCode);
        shadowOf(details).getNextStartedActivity();
        // The grant is set in the shadow and the result is delivered by hand, which plays the
        // system's answer. A second click and confirmation must then reach the photo step, where
        // buttonStartJob exists.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        details.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        checkIn.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(details.findViewById(R.id.buttonStartJob));
        return details;
    }

    /** Puts the given number of new pictures in the device's folder, presses "take photo" and answers with the picker. */
    private static ArrayList<String> takePictures(Activity screen, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            picture();
        }
        screen.findViewById(R.id.buttonTakePicture).performClick();
        return answerPicker(screen);
    }

    /** Touches the preview's row as a finger would, then holds it. */
    private static void longPress(RecyclerView preview, int position) {
        View child = preview.getLayoutManager().findViewByPosition(position);
        // One pixel in from the child's top-left corner, so the touch lands inside that row in the
        // RecyclerView's coordinates.
        float x = child.getLeft() + 1, y = child.getTop() + 1;
        // The ACTION_DOWN goes through the RecyclerView before the long click on the child, in the
        // order a finger would produce.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        child.performLongClick();
    }

    private static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reads only the entry names and skips their contents.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
        }
        // Sorting makes index-based checks independent of the order the app wrote the entries.
        Collections.sort(names);
        return names;
    }

    /**
     * Returns one named column of the job's JobDetails row as a string; the test fails if the job
     * has no row.
     */
    private static String column(String jobId, String name) {
        try (Cursor c = app().getContentResolver().query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns, "jobId = ?", new String[]{jobId}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(name));
        }
    }
}
