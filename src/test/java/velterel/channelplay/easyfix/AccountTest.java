/*
 * Robolectric tests of the account screens, driven through their views against the server that
 * AppRun starts for each test. They check the screens the app opens, the requests that reached the
 * server and what the loginDetails preferences hold. Screens are reached with AppRun's launch,
 * logIn and follow; settingsItem opens entries of the settings drawer, and assertPasswordInTheBody
 * inspects the recorded password-change request.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import in.easyfix.partners.R;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, forgot password, change password, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppRun {
    @Test
    public void logInOpensTheMainScreen() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        assertNotNull(main);
        // The manager's id "101" is stored on login, but the password is never kept in the
        // preferences.
        assertEquals("101", loginDetails().getString("id", ""));
        assertFalse(loginDetails().contains("password"));
    }

    @Test
    public void aUsernameThatIsNotTenDigitsIsRefusedBeforeTheServer() {
        LoginActivity login = launch();
        EditText userName = login.findViewById(R.id.userName);
        // Nine digits, one short of ten.
        userName.setText("987654321");
        ((EditText) login.findViewById(R.id.password)).setText(MANAGER_PASSWORD);
        login.findViewById(R.id.signIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.username_mobile_number_error), String.valueOf(userName.getError()));
        // An empty request log shows the check ran on the device, before any call was made.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.userName)).setText(MANAGER);
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.signIn).performClick();
        // Polls for up to ten seconds until the server's reply is shown as a toast.
        Idle.until(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Invalid mobile number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The default "" coming back shows that no id was written.
        assertEquals("", loginDetails().getString("id", ""));
    }

    @Test
    public void aStoredIdSkipsTheForm() {
        logIn(MANAGER, MANAGER_PASSWORD);
        // Only requests made after this point count, which excludes the first login's own call.
        int before = server.requests().size();
        LoginActivity again = launch();
        // With an id already stored, the launcher finishes itself and starts the main screen.
        assertTrue(again.isFinishing());
        MainScreenActivity main = follow(MainScreenActivity.class);
        assertNotNull(main);
        for (JSONObject request : server.requests().subList(before, server.requests().size())) {
            assertNotEquals("/v1/partners/login", request.optString("path"));
        }
    }

    @Test
    public void forgotPasswordSetsANewPasswordWithTheOtp() {
        launch().findViewById(R.id.forgotPassword).performClick();
        ForgotPassword forgot = follow(ForgotPassword.class);
        EditText input = forgot.findViewById(R.id.mobileNumber);
        Button button = forgot.findViewById(R.id.requestOtp);
        input.setText(MANAGER);
        button.performClick();
        // The button's label switches to validateOtp once the OTP request has succeeded.
        Idle.until(() -> button.getText().toString().equals(forgot.getString(R.string.validateOtp)), 10000);
        // Advances the main looper by three seconds of clock time before checking that the button
        // can be pressed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(button.isEnabled());
        String otp = server.otpFor(MANAGER);
        // Picks a code that surely differs from the real one: "111111" when the OTP is "000000",
        // otherwise "000000".
        input.setText(otp.equals("000000") ? "111111" : "000000");
        button.performClick();
        Idle.until(() -> input.getError() != null, 10000);
        assertEquals("Invalid OTP", input.getError().toString());
        input.setText(otp);
        button.performClick();
        // A correct OTP switches the same button to resetPassword, and the same field is then
        // reused for the new password.
        Idle.until(() -> button.getText().toString().equals(forgot.getString(R.string.resetPassword)), 10000);
        input.setText("fresh999");
        button.performClick();
        LoginActivity login = follow(LoginActivity.class);
        assertEquals("fresh999", server.password(MANAGER));
        assertPasswordInTheBody("fresh999");
        // Resetting a password does not log in: no id is stored and the login screen stays open.
        assertFalse(loginDetails().contains("id"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void changePasswordSavesItHereAndOnTheServer() {
        // The test reaches Change password at position 1 of the settings list and sign-out at
        // position 2.
        settingsItem(logIn(MANAGER, MANAGER_PASSWORD), 1);
        ChangePassword change = follow(ChangePassword.class);
        ((EditText) change.findViewById(R.id.oldPassword)).setText(MANAGER_PASSWORD);
        ((EditText) change.findViewById(R.id.newPassword)).setText("newer777");
        change.findViewById(R.id.submit).performClick();
        assertNotNull(follow(MainScreenActivity.class));
        assertEquals("newer777", server.password(MANAGER));
        assertPasswordInTheBody("newer777");
        // After the change, the new password is held only by the server.
        assertFalse(loginDetails().contains("password"));
    }

    @Test
    public void signOutTellsTheServerAndReturnsToLogin() {
        settingsItem(logIn(MANAGER, MANAGER_PASSWORD), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = follow(LoginActivity.class);
        assertFalse(login.isFinishing());
        // With a null default, the assertion requires the id key to hold "" after sign-out rather
        // than be absent.
        assertEquals("", loginDetails().getString("id", null));
        // The logout call must carry the signed-in user's id as a form field.
        assertTrue(server.requests().stream().anyMatch(r -> r.optString("path").equals("/v1/fixers/logout")
                && r.optJSONObject("fields").optString("id").equals("101")));
    }

    /** Opens the settings drawer from the toolbar and taps the item at the position. */
    private static void settingsItem(MainScreenActivity main, int position) {
        // The menu item is clicked through the activity's shadow, then the looper idles so the
        // list adapter is filled before any item is read.
        shadowOf(main).clickMenuItem(R.id.settings);
        ListView items = main.findViewById(R.id.settingItems);
        shadowOf(Looper.getMainLooper()).idle();
        // performItemClick needs a row view, so one is made from the adapter for that position.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    /** The password change went out in the request's body, none of it in the URL. */
    private void assertPasswordInTheBody(String newPassword) {
        // Only the first matching request is checked; since each test starts a new server, that
        // request comes from this test.
        JSONObject sent = server.requests().stream().filter(r -> r.optString("path").equals("/v1/technicians")).findFirst().get();
        // An empty query object means nothing was sent in the URL.
        assertEquals(0, sent.optJSONObject("query").length());
        assertEquals(newPassword, sent.optJSONObject("body").optString("newPassword"));
    }

    private static SharedPreferences loginDetails() {
        // This is the same preference file in which the app stores its login details.
        return ApplicationProvider.getApplicationContext().getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
    }
}
