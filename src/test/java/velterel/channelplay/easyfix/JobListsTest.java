/*
 * Checks the three job lists of the main screen: upcoming, unconfirmed and the tabbed My jobs.
 * Tests reach a list with drawer() or tile() and read its rows through the adapter (ids, row,
 * bookedColour). They compare the rows with the provider cache counted by rows(). serve() can
 * change what the server holds by restarting it from an edited copy of its data file, and
 * goOffline() cuts the network and points the app at a closed port. Both act through the
 * api.base.url property, so they must come before refresh(), which starts the next fetch.
 */
package velterel.channelplay.easyfix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import in.easyfix.partners.R;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;
import velterel.channelplay.easyfix.contracts.OpenJobsContract;
import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.model.ApiCredentials;
import velterel.channelplay.easyfix.model.Job;

/** The upcoming, unconfirmed and my-jobs lists, each fetched from the stand-in, cached in the
 *  app's provider and shown from there; a row opens job details. */
@RunWith(RobolectricTestRunner.class)
public class JobListsTest extends AppRun {
    /**
     * These index the drawer menu only; home tiles have their own positions, and tile 1 opens the
     * unconfirmed list.
     */
    private static final int UPCOMING = 1, UNCONFIRMED = 2, MY_JOBS = 3;   // drawer positions

    @Test
    public void upcomingJobsAreListedByDateWithOverdueRowsMarked() throws Exception {
        // inDays(1) gives the current time a day ahead, so 5003 becomes the one booking still to
        // come and the other four stay overdue.
        String tomorrow = inDays(1);
        serve(data -> job(data, "5003").put("scheduled_date", tomorrow));   // one booking still ahead
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        ListView list = drawer(main, UPCOMING, R.id.myJobsList);

        // The list order differs from the served order, and 5003, now the latest, comes last.
        assertEquals(Arrays.asList("5005", "5004", "5002", "5006", "5003"), ids(list));   // served 5002..5006
        assertEquals(5, rows(UpComingJobsContract.contentUri, "101"));
        // Row 0 is overdue and coloured red, and row 4 (5003, booked tomorrow) is green. The
        // colours are compared as resolved ints.
        assertEquals(main.getColor(R.color.color_layout_red), bookedColour(list, 0));
        assertEquals(main.getColor(R.color.color_layout_green), bookedColour(list, 4));
        assertEquals("Booked Tue, 07 Jan:", row(list, 0, R.id.statusTime));

        // Tapping a row passes the job's id and its client id as extras; 5003 belongs to client
        // 12.
        JobDetails details = tap(list, 4);
        assertEquals("5003", details.getIntent().getStringExtra("jobId"));
        assertEquals("12", details.getIntent().getStringExtra("clientId"));
    }

    @Test
    public void upcomingListKeepsItsCacheOfflineAndEmptiesOnNothingFound() throws Exception {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        ListView list = drawer(main, UPCOMING, R.id.myJobsList);
        // The previous NetworkInfo is kept so the network can be restored below.
        NetworkInfo network = goOffline(main);
        // The upcoming list checks connectivity before asking. So no request starts and nothing on
        // screen changes, which is why the test waits a fixed time instead of for a view.
        refresh(main);
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());   // nothing was asked
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh)).isRefreshing());
        // Both the adapter and the provider keep all five cached rows.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(5, rows(UpComingJobsContract.contentUri, "101"));

        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        serve(data -> data.put("jobs", new JSONArray()));   // the server answers 4004 "No jobs found"
        refresh(main);
        // An empty answer clears both the list and its cache, and shows the no-job message.
        Idle.until(() -> list.getAdapter().getCount() == 0, 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noJobStatus).getVisibility());
        assertEquals(0, rows(UpComingJobsContract.contentUri, "101"));
    }

    @Test
    public void unconfirmedJobsAreListedAndOpenJobDetails() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        // Home tile 1 opens the unconfirmed list, waiting until its first row is shown.
        ListView list = tile(main, 1, R.id.myJobsList);

        // Only jobs offered to the logged-in technician are listed and cached under efrId 101.
        assertEquals(Arrays.asList("5001"), ids(list));   // 5010 is offered to the other technician
        assertEquals(1, rows(UnconfirmedContract.contentUri, "101"));
        assertEquals("Booked Fri, 10 Jan:", row(list, 0, R.id.statusTime));
        assertEquals(main.getColor(R.color.color_layout_red), bookedColour(list, 0));

        JobDetails details = tap(list, 0);
        assertEquals("5001", details.getIntent().getStringExtra("jobId"));
        assertEquals("11", details.getIntent().getStringExtra("clientId"));
    }

    @Test
    public void unconfirmedListKeepsItsCacheOfflineAndEmptiesOnNothingFound() throws Exception {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        ListView list = drawer(main, UNCONFIRMED, R.id.myJobsList);
        View progress = main.findViewById(R.id.progressBar);
        // Because the request fails without an answer, the progress bar and the swipe spinner must
        // still be reset, and the cached row kept.
        goOffline(main);   // this list asks without checking: the request fails with no answer
        refresh(main);
        Idle.until(() -> progress.getVisibility() == View.GONE, 10000);
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh)).isRefreshing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, rows(UnconfirmedContract.contentUri, "101"));

        // The network is still reported as down, but this list asks anyway, so the refresh reaches
        // the restarted server at its new address.
        serve(data -> data.put("jobs", new JSONArray()));
        refresh(main);
        Idle.until(() -> list.getAdapter().getCount() == 0, 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noJobStatus).getVisibility());
        assertEquals(0, rows(UnconfirmedContract.contentUri, "101"));
    }

    @Test
    public void myJobsShowOpenCancelledAndCompletedTabs() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        drawer(main, MY_JOBS, R.id.myJobsViewPager);
        // The pages of the pager are built lazily, so the open tab is waited on before its rows
        // are read.
        Idle.until(() -> tab(main, 0).getAdapter().getCount() > 0, 10000);

        // The open tab lists newest first, the reverse of the upcoming list's order for the same
        // jobs.
        assertEquals(Arrays.asList("5006", "5002", "5003", "5004", "5005"), ids(tab(main, 0)));   // newest first
        assertEquals(Arrays.asList("5007"), ids(tab(main, 1)));
        assertEquals(Arrays.asList("5008"), ids(tab(main, 2)));
        // Completed rows show their time formatted for display.
        assertEquals("16 Dec, 2024 12:30 PM", row(tab(main, 2), 0, R.id.dateTime));

        JobDetails details = tap(tab(main, 2), 0);
        assertEquals("5008", details.getIntent().getStringExtra("jobId"));
        assertEquals("12", details.getIntent().getStringExtra("clientId"));

        // Entered again from the drawer, the tabs are built anew and not blank.
        drawer(main, UPCOMING, R.id.myJobsList);
        drawer(main, MY_JOBS, R.id.myJobsViewPager);
        Idle.until(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000);
        assertEquals(5, tab(main, 0).getAdapter().getCount());
        assertEquals(Arrays.asList("5008"), ids(tab(main, 2)));
    }

    @Test
    public void myJobsTabsShowAfterARotation() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        drawer(main, MY_JOBS, R.id.myJobsViewPager);
        Idle.until(() -> tab(main, 0).getAdapter().getCount() > 0, 10000);
        // recreate() replaces the activity, so the old reference no longer shows anything;
        // rotated() finds the new instance.
        main.recreate();   // a rotation: the screen is made anew with its fragments
        MainScreenActivity rotated = rotated(main);
        Idle.until(() -> rotated.findViewById(R.id.myJobsViewPager) != null, 10000);
        // The pager on the new instance must fill its open tab again, not come up blank.
        Idle.until(() -> tab(rotated, 0).getAdapter().getCount() > 0, 10000);   // a page kept over the rotation
        assertEquals(5, tab(rotated, 0).getAdapter().getCount());
        assertEquals(Arrays.asList("5008"), ids(tab(rotated, 2)));
    }

    @Test
    public void myJobsKeepTheCacheOfflineAndEmptyOpenJobsOnNothingFound() throws Exception {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        drawer(main, MY_JOBS, R.id.myJobsViewPager);
        View progress = main.findViewById(R.id.progressBar);
        Idle.until(() -> tab(main, 0).getAdapter().getCount() > 0, 10000);
        // goOffline removes the network and points the app at a closed port; My jobs still asks,
        // and its failed requests keep the cache.
        goOffline(main);
        refresh(main);
        Idle.until(() -> progress.getVisibility() == View.GONE, 10000);
        assertEquals(5, tab(main, 0).getAdapter().getCount());
        assertEquals(5, rows(OpenJobsContract.contentUri, "101"));

        // The network is still reported as down, so this empty answer reaches the app only because
        // My jobs asks without checking.
        serve(data -> data.put("jobs", new JSONArray()));
        refresh(main);
        Idle.until(() -> tab(main, 0).getAdapter().getCount() == 0, 10000);
        assertEquals(View.VISIBLE, ((View) tab(main, 0).getParent()).findViewById(R.id.noJobStatus).getVisibility());
        assertEquals(0, rows(OpenJobsContract.contentUri, "101"));
        // Cancelled and completed jobs are asked for from the newest stored date on, and kept.
        assertEquals(Arrays.asList("5007"), ids(tab(main, 1)));
    }

    @Test
    public void myJobsReloadWhenPulledAgainBeforeTheLastPullAnswered() throws Exception {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        drawer(main, MY_JOBS, R.id.myJobsViewPager);
        Idle.until(() -> tab(main, 0).getAdapter().getCount() > 0, 10000);
        goOffline(main);
        refresh(main);
        // The three failures are then waiting for the main thread when the second pull starts. The
        // final state must come from the later, empty answer: a cleared list and cache.
        Thread.sleep(1000);   // its three requests have failed; the answers wait for the main thread
        serve(data -> data.put("jobs", new JSONArray()));
        refresh(main);
        Idle.until(() -> tab(main, 0).getAdapter().getCount() == 0, 10000);
        assertEquals(0, rows(OpenJobsContract.contentUri, "101"));
    }

    // ---------------------------------------------------------------- helpers

    interface Edit { void apply(JSONObject data) throws Exception; }

    /** Restarts the stand-in from its data file as changed by edit; the app's next requests go to it. */
    private void serve(Edit edit) throws Exception {
        // The file path is relative to the working directory the tests run in.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8));
        edit.apply(data);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(UTF_8));
        server.stop();
        // The property is read when the server starts and cleared in finally, so later starts
        // elsewhere use their default data again.
        System.setProperty("standin.data", file.getPath());
        try {
            // Port 0 lets the system pick a free port; baseUrl() reports it, and it is published
            // for the app only after the start succeeds.
            server = StandInServer.start(0);
        } finally {
            System.clearProperty("standin.data");
        }
        System.setProperty("api.base.url", server.baseUrl());
    }

    static JSONObject job(JSONObject data, String id) throws Exception {
        JSONArray jobs = data.getJSONArray("jobs");
        // A linear search on "id"; a missing job fails the test rather than editing nothing.
        for (int i = 0; i < jobs.length(); i++) {
            if (jobs.getJSONObject(i).getString("id").equals(id)) return jobs.getJSONObject(i);
        }
        throw new AssertionError("no job " + id);
    }

    static String inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year ends. The minute-precision pattern with Locale.US
        // keeps the digits ASCII whatever the default locale is.
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calendar.getTime());
    }

    /** No connection: the device reports no network and the server's port is closed. Returns the network it had. */
    static NetworkInfo goOffline(MainScreenActivity main) throws Exception {
        // Both parts are needed: the null NetworkInfo stops code that checks connectivity, and the
        // closed port makes code that asks anyway fail with no answer.
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int port;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("api.base.url", "http://127.0.0.1:" + port);
        return network;
    }

    /** The main screen made anew after recreate(), as a rotation makes it. */
    static MainScreenActivity rotated(MainScreenActivity main) {
        // Idling first lets the pending recreate run, so the new activity has reached RESUMED.
        shadowOf(Looper.getMainLooper()).idle();
        // The old instance is excluded; get() throws if no other MainScreenActivity is resumed.
        return (MainScreenActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof MainScreenActivity && a != main).findFirst().get();
    }

    /** Idles the main looper for a while, for work that shows nothing when it is done. */
    static void settle() {
        // The condition turns true only after 500 ms of wall time. The 2000 ms cap is above that,
        // so Idle.until keeps idling for the whole half second.
        long end = System.currentTimeMillis() + 500;
        Idle.until(() -> System.currentTimeMillis() > end, 2000);
    }

    /** Picks a drawer menu item; returns the view of the screen it shows. */
    static <V extends View> V drawer(MainScreenActivity main, int position, int viewId) {
        ListView menu = main.findViewById(R.id.menuItems);
        // The drawer reacts to a click on a row view built by its own adapter for that position.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        return shown(main, viewId);
    }

    /** Picks a home tile; returns the view of the screen it shows. */
    static <V extends View> V tile(MainScreenActivity main, int position, int viewId) {
        AdapterView<?> grid = main.findViewById(R.id.homegridview);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return shown(main, viewId);
    }

    private static <V extends View> V shown(MainScreenActivity main, int viewId) {
        Idle.until(() -> {
            View v = main.findViewById(viewId);
            // A ListView counts as shown only once it has a row, so this cannot be used for a list
            // expected to stay empty; any other view only needs to exist.
            return v instanceof ListView ? ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0
                    : v != null;
        }, 10000);
        return main.findViewById(viewId);
    }

    /** Pull to refresh: what a finished swipe on the shown list calls (the app's own listener). */
    static void refresh(MainScreenActivity main) throws Exception {
        // The current screen is the fragment in fragmentContainer. The lists use swipeRefresh and
        // My jobs uses swipeRefreshMyJobs, so whichever one is present is pulled.
        View fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        SwipeRefreshLayout swipe = fragment.findViewById(R.id.swipeRefresh) != null
                ? fragment.findViewById(R.id.swipeRefresh) : fragment.findViewById(R.id.swipeRefreshMyJobs);
        refreshed(swipe);
    }

    /** The list of My jobs' tab (0 open, 1 cancelled, 2 completed), selected as a user would. */
    static ListView tab(MainScreenActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.jobsTabs)).getTabAt(position).select();
        ViewPager pager = main.findViewById(R.id.myJobsViewPager);
        // The page's list exists only once its view is created, hence the wait after selecting the
        // tab.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
        Idle.until(() -> page.getView() != null, 5000);
        return page.getView().findViewById(R.id.listFragment);
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Lists hold either Job or ApiCredentials items; any other item type would fail the
            // cast.
            ids.add(item instanceof Job ? ((Job) item).getJobId() : ((ApiCredentials) item).getJobId());
        }
        return ids;
    }

    static String row(ListView list, int position, int textId) {
        // getView with no view to reuse binds a fresh row, so text can be read even for rows
        // scrolled out of sight.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    static int bookedColour(ListView list, int position) {
        // The colour of the booked line is read from a freshly bound row's statusTime text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.statusTime)).getCurrentTextColor();
    }

    static JobDetails tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return follow(JobDetails.class);
    }

    /** Rows the app cached in its provider for this technician. */
    static int rows(Uri table, String efrId) {
        try (Cursor cursor = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(table, null, "efrId = ? ", new String[]{efrId}, null)) {
            return cursor.getCount();
        }
    }
}
