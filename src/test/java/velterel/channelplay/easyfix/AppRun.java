/*
 * Base class for the app's Robolectric tests. Before each test it starts a local server, calls
 * HttpPatch.enable() and points the app at the server through the api.base.url system property;
 * after each test the property is cleared and the server stopped. The static helpers then drive
 * the app as a user would: launch and logIn create screens, and follow waits for the activity the
 * app itself starts. picture and answerPicker play the camera and the Pix picker, while refreshed
 * and mapLog reach what Robolectric does not run or show.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import androidx.test.core.app.ApplicationProvider;
import android.app.Application;
import com.fxn.pix.Pix;
import in.easyfix.partners.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import standin.StandInServer;

/** Runs the app as a user would: the stand-in server started, the app pointed at it by the api.base.url setting,
 *  screens reached from LoginActivity through the intents the app itself starts. */
public abstract class AppRun {
    /** Accounts of stubs/server/data.json: a manager (101) and a team member (102). */
    static final String MANAGER = "9876543210", MANAGER_PASSWORD = "ravi1234";
    static final String MEMBER = "9123456780", MEMBER_PASSWORD = "amit5678";

    protected StandInServer server;

    /**
     * A fresh server for each test keeps recorded requests and job data from carrying over between
     * tests.
     */
    @Before public void startServer() throws Exception {
        server = StandInServer.start(0);
        HttpPatch.enable();
        System.setProperty("api.base.url", server.baseUrl());
    }

    /**
     * JUnit runs this after a failing test too, so the next test never starts with a base URL
     * already set.
     */
    @After public void stopServer() {
        System.clearProperty("api.base.url");
        server.stop();
    }

    /** The launcher activity, created as Android would. */
    static LoginActivity launch() {
        // setup() takes the activity through creation until it is resumed and visible.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the credentials into the login form and presses Sign in; returns the main screen the app opens. */
    static MainScreenActivity logIn(String mobile, String password) {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.userName)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signIn).performClick();
        return follow(MainScreenActivity.class);
    }

    /** What a finished pull on the layout calls: the app's own OnRefreshListener. The layout calls it when its spinner's
     *  view animation ends, which Robolectric never runs (no drawing time), so it is reached here. */
    static void refreshed(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) {
        try {
            // A missing or inaccessible field becomes an AssertionError, which fails the test.
            java.lang.reflect.Field listener = layout.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity of the given class and creates it from the app's own intent. */
    static <T extends Activity> T follow(Class<T> type) {
        Application app = ApplicationProvider.getApplicationContext();
        // A one-element array is used because the lambda cannot assign a local variable, so the
        // found intent is passed out through it.
        Intent[] next = new Intent[1];
        Idle.until(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            // Started activities of other classes are taken off the queue and dropped while
            // searching, so they cannot be followed later.
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName()))) {
                i = shadowOf(app).getNextStartedActivity();
            }
            // Stores the match, or null; polling continues while nothing has matched, for up to 30
            // seconds.
            return (next[0] = i) != null;
        }, 30000);
        // The activity is built from the app's own intent, so its extras reach the new screen just
        // as they would in the app.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** What the map the app was handed (stubs/google) was told: a line a call. */
    static List<String> mapLog() {
        // Only messages logged under the tag "Map" count, and they are kept in order.
        return ShadowLog.getLogsForTag("Map").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** A picture the device's camera took: a new file in the device's shared pictures folder, where the picker finds it. */
    static void picture() throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Naming by the current count gives each call a fresh name: IMG_0.jpg in an empty folder,
        // then IMG_1.jpg.
        File file = new File(folder, "IMG_" + folder.list().length + ".jpg");
        // A 640x480 solid blue image, saved as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Android's part for the picker the screen started: Pix created from the app's own intent, and its result handed
     *  back to the screen. Returns the paths it picked (null when it cancelled). */
    static ArrayList<String> answerPicker(Activity screen) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        // Fails at once if the screen started something other than the picker.
        assertEquals(Pix.class.getName(), started.getComponent().getClassName());
        Pix pix = Robolectric.buildActivity(Pix.class, started).setup().get();
        Intent result = shadowOf(pix).getResultIntent();
        // Hands Pix's result code and data back as the screen's activity result, then idles so the
        // screen can handle it.
        shadowOf(screen).receiveResult(started, shadowOf(pix).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result == null ? null : result.getStringArrayListExtra(Pix.IMAGE_RESULTS);
    }
}
