/*
 * Drives the logged-in main screen under Robolectric and checks what each screen shows. Each test
 * logs in with logIn or accountLoaded, then taps home tiles or drawer rows with tile and pick. It
 * reads the result from the fragment in fragmentContainer (shown) or from the next started
 * activity (follow). Every tapping helper idles the main looper afterwards, so fragment
 * transactions and posted work finish before views are read. Effects outside the UI are checked by
 * scanning server.requests() for paths and methods, and by reading the "settings" shared
 * preferences.
 */
package velterel.channelplay.easyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import com.google.android.gms.maps.SupportMapFragment;
import in.easyfix.partners.R;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.photos.ContactUsFragment;
import velterel.channelplay.easyfix.photos.HomeFragment;
import velterel.channelplay.easyfix.photos.LanguageFragment;
import velterel.channelplay.easyfix.photos.MyJobsFragment;
import velterel.channelplay.easyfix.photos.TransactionHistoryFragment;
import velterel.channelplay.easyfix.photos.UnconfirmedJobsFragment;
import velterel.channelplay.easyfix.photos.UpcomingJobsFragment;

/** Home dashboard, I-card, profile, contact us, change language. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends AppRun {

    /** Android creates the library's PicassoProvider (it gives Picasso its context) at process start;
     *  Robolectric creates a declared provider only on first use. */
    @Before public void createPicassoProvider() {
        // Acquiring and then closing a client is enough to make Robolectric instantiate the
        // provider; the client itself is never used.
        ApplicationProvider.getApplicationContext().getContentResolver()
                .acquireContentProviderClient("in.easyfix.partners.com.squareup.picasso").close();
    }

    @Test
    public void homeShowsTheAccountAndJobCountsAndTheDrawerOpensEachScreen() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        TextView greeting = main.findViewById(R.id.user);
        // The account loads asynchronously, so the greeting is polled for up to 10000 ms before
        // the balance, filled by the same load, is read.
        Idle.until(() -> greeting.getText().toString().equals("Hello, Ravi Kumar"), 10000);
        assertEquals("Balance: Rs.2,320", ((TextView) main.findViewById(R.id.bal)).getText().toString());

        // The tiles count the jobs the lists stored: open each list from its tile, then come back home.
        tile(main, 0);
        // Waiting for all 5 stored rows before going back ensures the badge read later counts the
        // finished store, not a partly filled one.
        Idle.until(() -> rows(UpComingJobsContract.contentUri) == 5, 10000);
        back(main);
        tile(main, 1);
        Idle.until(() -> rows(UnconfirmedContract.contentUri) == 1, 10000);
        back(main);
        // Two back presses must land on the home fragment again, since badge looks up homegridview
        // through the activity and needs the home grid present.
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("5 Jobs", badge(main, 0));
        assertEquals("1 Jobs", badge(main, 1));

        // Expected target per drawer row, indexed by position. Rows that start an activity are
        // matched against the class of the next started Intent, the others against the fragment
        // now shown; position 0 expects MainScreenActivity itself.
        Class<?>[] screens = {MainScreenActivity.class, UpcomingJobsFragment.class, UnconfirmedJobsFragment.class,
                MyJobsFragment.class, TransactionHistoryFragment.class, ContactUsFragment.class,
                I_card_Activity.class, UserProfile.class};
        Application app = ApplicationProvider.getApplicationContext();
        for (int position = 0; position < screens.length; position++) {
            pick(main, R.id.menuItems, position);
            // getNextStartedActivity removes the intent it returns, so a row that only swaps
            // fragments yields null here and the check falls back to the shown fragment.
            Intent started = shadowOf(app).getNextStartedActivity();
            Object screen = started != null ? started.getComponent().getClassName() : shown(main).getClass().getName();
            assertEquals(screens[position].getName(), screen);
        }

        // Back at home, back asks before leaving; "Reject" stays.
        while (main.getSupportFragmentManager().getBackStackEntryCount() > 1) back(main);
        back(main);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((AlertDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void iCardShowsTheAccountOnBothSides() {
        // accountLoaded rather than logIn, because the card fields are filled from the loaded
        // account.
        MainScreenActivity main = accountLoaded(MANAGER, MANAGER_PASSWORD);
        pick(main, R.id.menuItems, 6);
        I_card_Activity card = follow(I_card_Activity.class);
        assertEquals("Ravi Kumar", text(card, R.id.tvUserName));
        assertEquals("101", text(card, R.id.tvEfrId));
        assertEquals("Manager", text(card, R.id.tvEmpType));
        assertEquals("Air Conditioner", text(card, R.id.tvServiceCat));
        assertEquals("Gurugram", text(card, R.id.tvCity));
        assertEquals("01 Apr, 2023", text(card, R.id.tvPartnerSince));
        assertEquals("9876543210", text(card, R.id.tvPhoneNumber));
        // The photo is loaded over HTTP, so it is checked by its request path reaching the server
        // rather than by the image view.
        Idle.until(() -> fetched("/img/101-photo.png"), 10000);

        // btnPhoneTx swaps the visible face to the back layout; the QR image request is awaited
        // after the swap.
        card.findViewById(R.id.btnPhoneTx).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutBack).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.layoutFront).getVisibility());
        Idle.until(() -> fetched("/img/101-qr.png"), 10000);
        card.findViewById(R.id.btnProfile).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutFront).getVisibility());
    }

    /** The stand-in gone once the login answered: the account never loads, and the I-card shows no date. */
    @Test
    public void iCardBeforeTheAccountLoadsShowsNoDate() {
        // Logs in by hand instead of with logIn, so the server can be stopped as soon as the login
        // activity finishes, before the main screen's account request can be answered.
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.userName)).setText(MANAGER);
        ((EditText) login.findViewById(R.id.password)).setText(MANAGER_PASSWORD);
        login.findViewById(R.id.signIn).performClick();
        Idle.until(login::isFinishing, 10000);
        server.stop();
        MainScreenActivity main = follow(MainScreenActivity.class);
        pick(main, R.id.menuItems, 6);
        // With no account answer, the partner-since field stays empty instead of showing a
        // formatted date.
        assertEquals("", text(follow(I_card_Activity.class), R.id.tvPartnerSince));
    }

    @Test
    public void profileShowsTheAccountWithReadableDates() {
        MainScreenActivity main = accountLoaded(MANAGER, MANAGER_PASSWORD);
        // Tile 3 opens the same UserProfile activity as drawer row 7.
        tile(main, 3);
        UserProfile profile = follow(UserProfile.class);
        assertEquals("Ravi Kumar", text(profile, R.id.userName));
        assertEquals("9876543210", text(profile, R.id.contactNumber));
        // Dates are shown as day, short month, year and 12-hour time, and the balance as a bare
        // number, unlike the grouped "Rs." form on home.
        assertEquals("01 Apr, 2023 09:30 AM", text(profile, R.id.registrationDate));
        assertEquals("2320", text(profile, R.id.currentBalance));
        assertEquals("03 Jan, 2025 09:00 AM", text(profile, R.id.lastBalanceUpdate));
        assertEquals("Neha Verma", text(profile, R.id.localContact));
        assertEquals("Gurugram, 122001", text(profile, R.id.localCityPin));
        assertEquals("Active", text(profile, R.id.localStatus));
    }

    @Test
    public void profileOfAnAccountWithStatusZeroShowsInActive() {
        // The MEMBER account has status zero, which the profile shows as "InActive".
        MainScreenActivity main = accountLoaded(MEMBER, MEMBER_PASSWORD);
        pick(main, R.id.menuItems, 7);
        assertEquals("InActive", text(follow(UserProfile.class), R.id.localStatus));
    }

    @Test
    public void contactUsDialsOpensMapsAndShowsTheMapFragment() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        pick(main, R.id.menuItems, 5);
        ContactUsFragment contact = (ContactUsFragment) shown(main);
        Application app = ApplicationProvider.getApplicationContext();

        // Each click starts an outside activity; the next started Intent is taken and checked for
        // its action and data.
        contact.getView().findViewById(R.id.phonenumber).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+910000000000"), dial.getData());

        contact.getView().findViewById(R.id.address).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:28.475016,77.1036973?q=28.475016,77.1036973", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        // The embedded map fragment hands the app a map (stubs/google): the office's marker on it.
        assertTrue(contact.getChildFragmentManager().findFragmentById(R.id.myMap) instanceof SupportMapFragment);
        // The whole log is the assertion message, so a mismatch prints every call that was
        // recorded.
        List<String> marks = mapLog();
        assertTrue(marks.toString(), marks.contains("addMarker lat/lng: (28.475016,77.1036973) Acme Services"));
    }

    @Test
    public void changeLanguageSendsTheChoiceSwitchesTheLocaleAndKeepsIt() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        LanguageFragment languages = openLanguages(main);
        ListView list = languages.getView().findViewById(R.id.languagesList);
        // Row 1 is taken as the Hindi entry. performItemClick with a freshly built row view fires
        // the list's item-click listener just as a tap would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        languages.getView().findViewById(R.id.submit).performClick();

        // Submitting starts a new main screen. The checks cover the sent request, the saved code
        // and position, and the locale of both the old and the new activity.
        MainScreenActivity next = follow(MainScreenActivity.class);
        assertEquals("Hindi", languageSent());
        assertEquals("hi", settings().getString("language", null));
        assertEquals(1, settings().getInt("checkedPosition", -1));
        assertEquals("hi", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals("hi", next.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void submittingWithoutAChoiceKeepsTheCheckedLanguage() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        // Submitting without tapping a row must send the entry that was already checked, position
        // 0.
        openLanguages(main).getView().findViewById(R.id.submit).performClick();
        follow(MainScreenActivity.class);
        assertEquals("English", languageSent());
        assertEquals("en", settings().getString("language", null));
        assertEquals(0, settings().getInt("checkedPosition", -1));
    }

    /** Tapped "transaction" and "job" notifications open the main screen on other paths than the login. */
    @Test
    public void iCardAndProfileFromANotificationShowTheAccount() {
        // The account is loaded once through a normal login first. Each loop pass then launches
        // its own LoginActivity carrying the JSON payload in notificationResponse.
        accountLoaded(MANAGER, MANAGER_PASSWORD);
        for (String flag : new String[]{"transaction", "job"}) {
            Intent tapped = new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class)
                    .putExtra("notificationResponse", "{\"flag\":\"" + flag + "\",\"key\":\"5005#11\",\"type\":1}");
            // setup() runs create, start and resume, so the login screen handles the payload and
            // starts the main screen that follow picks up.
            Robolectric.buildActivity(LoginActivity.class, tapped).setup();
            MainScreenActivity main = follow(MainScreenActivity.class);
            pick(main, R.id.menuItems, 7);
            assertEquals("01 Apr, 2023 09:30 AM", text(follow(UserProfile.class), R.id.registrationDate));
            pick(main, R.id.menuItems, 6);
            assertEquals("01 Apr, 2023", text(follow(I_card_Activity.class), R.id.tvPartnerSince));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static MainScreenActivity accountLoaded(String mobile, String password) {
        // Accepts any non-empty name after "Hello, ", so the same wait serves both the manager and
        // member accounts.
        MainScreenActivity main = logIn(mobile, password);
        TextView greeting = main.findViewById(R.id.user);
        Idle.until(() -> greeting.getText().toString().matches("Hello, .+"), 10000);
        return main;
    }

    /** Taps a row of the START drawer (menuItems) or the END drawer (settingItems). */
    private static void pick(MainScreenActivity main, int listId, int position) {
        ListView list = main.findViewById(listId);
        // Builds the row through the adapter and passes position as both position and id;
        // performItemClick calls the list's listener directly, with no layout or touch events.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(MainScreenActivity main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tile(MainScreenActivity main, int position) {
        GridView grid = main.findViewById(R.id.homegridview);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String badge(MainScreenActivity main, int position) {
        GridView grid = main.findViewById(R.id.homegridview);
        TextView count = grid.getAdapter().getView(position, null, grid).findViewById(R.id.textViewCount);
        // getView with no recycled view builds a fresh row from current adapter data; a hidden
        // count returns "", so a tile without a badge compares as an empty string.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private static Fragment shown(MainScreenActivity main) {
        // Idling first lets pending fragment transactions commit; otherwise findFragmentById could
        // still return the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static LanguageFragment openLanguages(MainScreenActivity main) {
        // Opens the END drawer through the R.id.settings options item; row 0 of settingItems is
        // the language screen.
        shadowOf(main).clickMenuItem(R.id.settings);
        pick(main, R.id.settingItems, 0);
        return (LanguageFragment) shown(main);
    }

    private static int rows(Uri uri) {
        try (android.database.Cursor c = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(uri, null, null, null, null)) {
            // A null cursor counts as zero rows, so polling before the provider has data keeps
            // waiting instead of failing; try-with-resources closes the cursor.
            return c == null ? 0 : c.getCount();
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences settings() {
        // Same preferences file the language tests read the "language" and "checkedPosition" keys
        // from.
        return ApplicationProvider.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private boolean fetched(String path) {
        // Matches the exact path only; any HTTP method counts.
        for (JSONObject r : server.requests()) if (r.optString("path").equals(path)) return true;
        return false;
    }

    /** The "lang" of the language request the app sent, or null when it sent none. */
    private String languageSent() {
        for (JSONObject r : server.requests()) {
            // The first PATCH to /v1/partners is taken as the language request, and lang is read
            // from its query object. When no such request exists, fail ends the test and the
            // return after it is never reached.
            if (r.optString("method").equals("PATCH") && r.optString("path").equals("/v1/partners")) {
                return r.optJSONObject("query").optString("lang", null);
            }
        }
        fail("no language request");
        return null;
    }
}
