/*
 * Tests the app's push messages and device token. push builds a JSON data message, hands it to a
 * new FirebaseFcmServices and returns the notification it posts. tap then starts LoginActivity
 * from that notification's content intent. One test follows job, checkOut and transaction pushes
 * into JobDetails, CheckOutFragment and TransactionHistoryFragment, reusing CheckOutTest's
 * helpers. Another checks that a check-out reopened after a push keeps its amount. The last checks
 * that log-in starts RegistrationIntentService, which stores the token under FcmToken and sends it
 * to /v1/technicians.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import in.easyfix.partners.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.ShadowFirebaseMessaging;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.notifications.FirebaseFcmServices;
import velterel.channelplay.easyfix.notifications.RegistrationIntentService;
import velterel.channelplay.easyfix.photos.CheckOutFragment;
import velterel.channelplay.easyfix.photos.TransactionHistoryFragment;

/** A push message shown and tapped; the device's token requested after login and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppRun {
    /** Hands the data message to the app's messaging service as Firebase does; returns the notification shown. */
    private static Notification push(String flag, String key) {
        // title, message, type, flag and key are packed into one JSON string, and that string is
        // sent as the value of the data key "notification".
        String payload = "{\"title\":\"Job update\",\"message\":\"Open " + flag + "\",\"type\":1,\"flag\":\"" + flag + "\",\"key\":\"" + key + "\"}";
        // Every notification is cancelled first, so index 0 of the posted list is this push's own
        // notification.
        notifications().cancelAll();
        // A new service is built for each push through Robolectric, so onCreate has run before the
        // message arrives.
        FirebaseFcmServices service = Robolectric.buildService(FirebaseFcmServices.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.example").addData("notification", payload).build());
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification tapped: the activity Android starts from its content intent. */
    private static LoginActivity tap(Notification notification) {
        // The intent saved in the PendingIntent is used to build LoginActivity, whatever component
        // it names.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static Fragment shownIn(MainScreenActivity main) {
        // The fragment may be added after the activity is up, so the test waits up to 5000 for the
        // container to hold one.
        Idle.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null, 5000);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void tappedNotificationOpensTheJobItsCheckOutAndTheTransactions() throws Exception {
        Notification job = push("job", "5005#11");
        assertEquals("Job update", job.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open job", job.extras.getString(Notification.EXTRA_TEXT));

        // The tap lands on log-in. After signing in, the app must pass through MainScreenActivity
        // to JobDetails showing job 5005.
        LoginActivity login = tap(job);
        ((EditText) login.findViewById(R.id.userName)).setText(MANAGER);
        ((EditText) login.findViewById(R.id.password)).setText(MANAGER_PASSWORD);
        login.findViewById(R.id.signIn).performClick();
        follow(MainScreenActivity.class);
        JobDetails details = follow(JobDetails.class);
        TextView jobIdView = details.findViewById(R.id.jobId);
        Idle.until(() -> jobIdView.getText().toString().contains("5005"), 10000);

        // A checkOut push must open CheckOutFragment with jobId 5005 and an amount message
        // containing 300.
        tap(push("checkOut", "5005#11"));
        MainScreenActivity main = follow(MainScreenActivity.class);
        Fragment checkOut = shownIn(main);
        assertTrue(checkOut instanceof CheckOutFragment);
        assertEquals("5005", checkOut.getArguments().getString("jobId"));
        assertTrue(((TextView) checkOut.getView().findViewById(R.id.messageAmount)).getText().toString().contains("300"));
        CheckOutTest.revisit(main).getView().findViewById(R.id.buttonSubmitReschedule).performClick();   // on through the photos
        // The reschedule counts as done only once job 5005's status reads Re-Scheduled on the
        // server.
        Idle.until(() -> "Re-Scheduled".equals(server.job("5005").optString("status")), 10000);
        follow(MainScreenActivity.class);

        // A transaction push carries an empty key and must show TransactionHistoryFragment.
        tap(push("transaction", ""));
        assertTrue(shownIn(follow(MainScreenActivity.class)) instanceof TransactionHistoryFragment);
    }

    /** Back from the check-out's photos to the check-out the notification opened: the amount is what it was. */
    @Test
    public void checkOutShownAgainKeepsItsAmount() throws Exception {
        // This time the job is already open when the checkOut push arrives. After
        // CheckOutTest.checkOut with "100" and a back press, the check-out message must read the
        // full text shown below.
        CheckOutTest.openJob(MANAGER, MANAGER_PASSWORD, "5005");
        tap(push("checkOut", "5005#11"));
        MainScreenActivity main = follow(MainScreenActivity.class);
        CheckOutTest.checkOut(main, "100");
        main.onBackPressed();
        Fragment checkOut = CheckOutTest.shown(main, CheckOutFragment.class);
        Idle.until(() -> checkOut.getView() != null, 5000);
        assertEquals("Please collect Rs. 400 from the customer",
                ((TextView) checkOut.getView().findViewById(R.id.messageAmount)).getText().toString());
    }

    @Test
    public void afterLoginTheTokenIsRequestedForTheTechnician() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);   // Android starts it with the process
        logIn(MANAGER, MANAGER_PASSWORD);
        Application app = ApplicationProvider.getApplicationContext();
        // The first service started after log-in must be RegistrationIntentService, and the
        // UserDetails it carries must have user id "101".
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        assertEquals("101", ((UserDetails) start.getSerializableExtra("userDetails")).getUserId());

        // Robolectric records started services without running them, so the test creates the
        // service and delivers the start command itself.
        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);
        SharedPreferences stored = app.getSharedPreferences("Notification details", Context.MODE_PRIVATE);
        // Both the stored token and the request may come late, so the test polls up to 20000 for
        // both together.
        Idle.until(() -> stored.contains("FcmToken")
                && server.requests().stream().anyMatch(r -> r.optString("path").equals("/v1/technicians")), 20000);
        assertEquals(ShadowFirebaseMessaging.TOKEN, stored.getString("FcmToken", null));
        // The first request to /v1/technicians must be a PATCH whose query carries action login,
        // the token as device and the user id.
        JSONObject sent = server.requests().stream().filter(r -> r.optString("path").equals("/v1/technicians")).findFirst().get();
        assertEquals("PATCH", sent.optString("method"));
        JSONObject query = sent.optJSONObject("query");
        assertEquals("login", query.optString("action"));
        assertEquals(ShadowFirebaseMessaging.TOKEN, query.optString("device"));
        assertEquals("101", query.optString("id"));
    }
}
