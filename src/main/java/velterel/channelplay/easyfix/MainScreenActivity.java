/*
 * Runs the partner app's main screen: a drawer layout with a main menu list and a settings list, a
 * fragment container, and a header that shows a greeting and a balance. onCreate reads the
 * required UserDetails extra and registers a connectivity receiver once. On a fresh start it picks
 * the first fragment from the "fragment" extra, and each route loads cached account values from
 * the "accountDetails" preferences and then requests fresh ones from the fixers endpoint. The
 * activity is the callback for that request, so onResponse stores the first returned record in
 * preferences and userDetails and redraws the header. Logout uses its own callback: it clears
 * stored login and account values and restarts LoginActivity on an empty task. A language change
 * from LanguageFragment comes back through onLanguageChanged, which switches the locale and
 * rebuilds the header and drawer text.
 */
package velterel.channelplay.easyfix;

import static android.view.Gravity.END;
import static android.view.Gravity.START;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.easyfix.partners.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.adapters.DrawerItemAdapter;
import velterel.channelplay.easyfix.adapters.DrawerListAdapter;
import velterel.channelplay.easyfix.utils.NetworkUtils;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.photos.CheckOutFragment;
import velterel.channelplay.easyfix.photos.ContactUsFragment;
import velterel.channelplay.easyfix.photos.HomeFragment;
import velterel.channelplay.easyfix.photos.LanguageFragment;
import velterel.channelplay.easyfix.photos.MyJobsFragment;
import velterel.channelplay.easyfix.photos.TransactionHistoryFragment;
import velterel.channelplay.easyfix.photos.UnconfirmedJobsFragment;
import velterel.channelplay.easyfix.photos.UpcomingJobsFragment;
import velterel.channelplay.easyfix.receivers.NetworkChangeReceiver;

/**
 * Serves as the ApiCallback for the account-details request started in loadAccountDetails, and as
 * the listener LanguageFragment notifies after a language change.
 */
public class MainScreenActivity extends AppCompatActivity implements ApiRequester.ApiCallback, LanguageFragment.LanguageChangeListener {
    /**
     * Links the action bar home button to the drawer; onOptionsItemSelected hands it clicks that
     * are not the settings item.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Comes from the "userDetails" intent extra. It is passed to every fragment and to each
     * activity this screen starts. It also carries the flag that tells whether a network receiver
     * is already registered.
     */
    private UserDetails userDetails;
    private DrawerLayout drawerLayout;
    /**
     * Holds this activity. It is set at the start of onCreate and passed to ApiRequester for each
     * request.
     */
    private Context context;
    private ListView menuItems,settingItems;
    /**
     * Covers the screen only while a logout request is in flight.
     */
    private RelativeLayout progressBar;

    /**
     * Stays null unless this instance called registerNetworkReceiver; onDestroy unregisters only
     * when it is non-null.
     */
    NetworkChangeReceiver networkReceiver;
    private TextView greetingText;
    private TextView balanceText;
    /**
     * Parsed from the "notification" extra; it stays null when that extra is absent or is not
     * valid JSON.
     */
    private JSONObject notificationJson;

    /**
     * Joins the two strings and applies one colour span and one style span over the full joined
     * length, so both parts look the same. For example, "Hello, " plus a name gives one red run.
     * The style argument takes Typeface constants such as NORMAL or BOLD. EXCLUSIVE_EXCLUSIVE
     * keeps text appended later at either end out of the spans.
     */
    public static SpannableStringBuilder buildStyledText(String first, String second, int color, int style) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(first);
        builder.append(second);

        builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(new StyleSpan(style), 0, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * The positions in menuArray must match iconList, the fragments list built in onCreate and the
     * switch in the menu click listener. settingsArray must match settingsIcons and the settings
     * switch in the same way. Rebuilding both adapters here is what picks up new strings after a
     * language change.
     */
    private void setupDrawerMenus() {
        String[] menuArray = new String[]{
                getString(R.string.home),
                getString(R.string.upcoming_jobs),
                getString(R.string.unconfirmed_jobs),
                getString(R.string.my_jobs),
                getString(R.string.transaction_history),
                getString(R.string.contact_us),
                getString(R.string.icard),
                getString(R.string.profile)
        };
        int[] iconList = new int[]{
                R.drawable.ic_home_black_24dp,
                R.drawable.ic_job_menu,
                R.drawable.ic_icon_job_unconfirmed_menu,
                R.drawable.ic_business_center_black_24dp,
                R.drawable.ic_attach_money_black_24dp,
                R.drawable.ic_call_black_24dp,
                R.drawable.ic_card,
                R.drawable.ic_person_black_24dp
        };
        String[] settingsArray = new String[]{
                getString(R.string.change_language),
                getString(R.string.change_password),
                getString(R.string.sign_out)
        };
        int[] settingsIcons = new int[]{
                R.drawable.ic_language_black_24dp,
                R.drawable.ic_lock_black_24dp,
                R.drawable.ic_close_black_24dp
        };

        // Each adapter receives an icon array and a label array of equal length and pairs them by
        // index.
        menuItems.setAdapter(new DrawerListAdapter(this, iconList, menuArray));

        settingItems.setAdapter(new DrawerItemAdapter(this, settingsIcons, settingsArray));
    }

    /**
     * Fills userDetails from the stored preferences first, so screens created right after this
     * call have the last known values. It then sends a GET to the fixers endpoint. The reply
     * reaches apiCallback's onResponse, which acts only when the url matches this exact string.
     * Missing preference keys yield "" or 0.
     */
    private void loadAccountDetails(ApiRequester.ApiCallback apiCallback) {
        SharedPreferences accountDetailsPreferences = getSharedPreferences("accountDetails", MODE_PRIVATE);
        // This key-to-setter pairing ("name" to setName, "mobile" to setMobile, and so on) is the
        // same one onResponse writes, so a change on one side needs the same change on the other.
        // Missing keys give "" or 0.
        userDetails.setName(accountDetailsPreferences.getString("name", ""));
        userDetails.setEfrId(accountDetailsPreferences.getString("id", ""));
        userDetails.setEmployeeType(accountDetailsPreferences.getString("type", ""));
        userDetails.setProfileImageUrl(accountDetailsPreferences.getString("efrProfileImg", ""));
        userDetails.setMobile(accountDetailsPreferences.getString("mobile", ""));
        userDetails.setBalance(accountDetailsPreferences.getInt("balance", 0));
        userDetails.setRegistrationDate(accountDetailsPreferences.getString("regDate", ""));
        userDetails.setLastBalanceUpdate(accountDetailsPreferences.getString("lastBalUpdate", ""));
        userDetails.setLocalContact(accountDetailsPreferences.getString("localContact", ""));
        userDetails.setCityName(accountDetailsPreferences.getString("city_name", ""));
        userDetails.setPinCode(accountDetailsPreferences.getString("pinCode", ""));
        userDetails.setStatus(accountDetailsPreferences.getInt("status", 0));
        userDetails.setServiceCategory(accountDetailsPreferences.getString("serviceCatgName", ""));
        userDetails.setQrCodeUrl(accountDetailsPreferences.getString("efrQRCode", ""));

        ApiRequester api = new ApiRequester();
        JSONObject jsonBody = new JSONObject();
        try {
            // The request body sends the value from getUsername under the "mobile" key.
            jsonBody.put("mobile", userDetails.getUsername());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener is set after the request is issued; the reply arrives later through the
        // callback, not inside this call.
        api.requestJsonArray(context, Request.Method.GET, "https://api.service.example/v1/fixers", jsonBody);
        api.setListener(apiCallback);
    }

    /**
     * Replaces whatever is in fragmentContainer and records the change on the back stack, so Back
     * undoes it. Each call adds exactly one entry. onBackPressed treats a count of one as the
     * root. For example, the default start commits Home (count 1); choosing Upcoming Jobs makes it
     * 2; Back returns to 1, and the next Back shows the exit prompt. A null fragment skips the
     * transaction, but open drawers are still closed.
     */
    private void showFragment(Fragment fragment) {

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        if (drawerLayout.isDrawerOpen(START))
            drawerLayout.closeDrawer(START);
        if (drawerLayout.isDrawerOpen(END))
            drawerLayout.closeDrawer(END);


    }

    /**
     * The networkReceiverRegistered flag set here marks that a receiver is registered. onCreate
     * skips registration when it is already true, and onDestroy clears it after unregistering.
     */
    private void registerNetworkReceiver() {
        // Listens for the connectivity change broadcast.
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, networkFilter);
        userDetails.setNetworkReceiverRegistered(true);
    }
    /**
     * Shows the progress overlay and sends a logout request with the user id. On success it clears
     * stored state and moves to the login screen. On error it only hides the overlay, so the user
     * stays on this screen with nothing cleared.
     */
    private void logout() {
        progressBar.setVisibility(View.VISIBLE);
        ApiRequester api = new ApiRequester();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "logout")
                    .put("id", userDetails.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.setListener(new ApiRequester.ApiCallback() {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }

            @Override
            public void onResponse(String response, String url) {
                progressBar.setVisibility(View.GONE);
                SharedPreferences loginPreferences = getSharedPreferences("loginDetails", MODE_PRIVATE);
                SharedPreferences.Editor loginEditor = loginPreferences.edit();
                // Only the login id and the account name and balance are reset. Other account keys
                // such as mobile or city stay in the preferences.
                loginEditor.putString("id", "");
                loginEditor.apply();
                SharedPreferences accountDetailsPreferences = getSharedPreferences("accountDetails", MODE_PRIVATE);
                SharedPreferences.Editor accountDetailsEditor = accountDetailsPreferences.edit();
                accountDetailsEditor.putString("name", "");
                accountDetailsEditor.putInt("balance", 0);
                accountDetailsEditor.apply();
                // Clear the whole fragment back stack
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Intent loginActivity = new Intent(MainScreenActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task before LoginActivity starts, so Back
                // from login cannot return to this screen. finish then ends this instance.
                loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginActivity);
                finish();
            }

            @Override
            public void onError(VolleyError error, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        api.requestJsonObject(context, Request.Method.GET, "https://api.service.example/v1/fixers/logout", jsonBody);

    }



    /**
     * Does no more than delegate to the superclass.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    /**
     * Supplies the basic-auth headers for the fixers request, where this activity is the callback.
     */
    @Override
    public Map<String, String> getHeaders() {
        return ApiRequester.getBasicAuthHeaders();
    }

    /**
     * Reads name and balance from preferences, not from userDetails, so the header shows the last
     * stored values. onCreate calls it before any reply arrives, and onResponse and
     * onLanguageChanged call it again. For a stored balance of 12345, Locale.UK grouping gives
     * "12,345", shown bold in dark gray after the balance label and "Rs.". The greeting is red
     * with normal weight.
     */
    public void updateHeaderTexts() {
        SharedPreferences prefs = getSharedPreferences("accountDetails", MODE_PRIVATE);
        String userName = prefs.getString("name","");
        int balValue =  prefs.getInt("balance",0);

        greetingText.setText(buildStyledText(getString(R.string.hello)+", ",userName,
                ContextCompat.getColor(this, R.color.app_red), Typeface.NORMAL));

        balanceText.setText(buildStyledText(getString(R.string.balance)+": Rs.",
                NumberFormat.getInstance(Locale.UK).format(balValue),
                ContextCompat.getColor(this, android.R.color.darker_gray), Typeface.BOLD));
    }


    /**
     * Left empty, so a failed account request keeps the cached header and userDetails values on
     * screen.
     */
    @Override
    public void onError(VolleyError error, String url) {

    }

    /**
     * Checks run in a fixed order: the START drawer, the END drawer, the count from getBackStackEntryCount(), then the
     * exit prompt. Only the first matching branch runs.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(START)) {
            drawerLayout.closeDrawer(START);
        } else if (drawerLayout.isDrawerOpen(END)) {
            drawerLayout.closeDrawer(END);
        } else if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(getResources().getString(R.string.exit_statement));
            alertBuilder.setIcon(R.drawable.ic_exit);
            alertBuilder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // moveTaskToBack sends the whole task to the background instead of finishing,
                    // so this activity and its fragments stay as they are.
                    moveTaskToBack(true);
                }
            });
            alertBuilder.setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertBuilder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        // Starts empty, so a missing "fragment" extra reaches the switch's default branch.
        String fragmentToLoad = "";
        context = this;
        drawerLayout = findViewById(R.id.drawerLayout);
        menuItems = findViewById(R.id.menuItems);
        settingItems = findViewById(R.id.settingItems);
        FrameLayout fragmentContainer = findViewById(R.id.fragmentContainer);
        progressBar = findViewById(R.id.progressBar);
        Toolbar toolbar =  findViewById(R.id.tool_bar);

        greetingText = findViewById(R.id.user);
        balanceText = findViewById(R.id.bal);

        setSupportActionBar(toolbar);
        // The home button shows a menu icon in place of the usual up arrow.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // The "userDetails" extra is required; without it the isNetworkReceiverRegistered call below
        // throws.
        userDetails = (UserDetails) getIntent().getSerializableExtra("userDetails");
        // The flag travels inside userDetails, which is put into every intent this screen starts.
        // So a new MainScreenActivity that receives it already set to true does not register a
        // second receiver.
        if (!userDetails.isNetworkReceiverRegistered()){
            registerNetworkReceiver();
        }
        // A fresh start chooses and loads the first fragment. On recreation the fragment manager
        // restores its own back stack, and loadAccountDetails is not called, so userDetails keeps
        // the values it arrived with.
        if (savedInstanceState == null) {

            fragmentToLoad = getIntent().getStringExtra("fragment");
            String notification = getIntent().getStringExtra("notification");
            if (notification != null) {
                try {
                    notificationJson = new JSONObject(notification);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (fragmentToLoad == null) {
                fragmentToLoad = "";
            }
            // Each route loads account details before it creates its fragment, so the fragment
            // gets userDetails with cached values already set.
            switch (fragmentToLoad) {
                case "job":
                    try {
                        // "key" holds a job id and a client id joined by "#". For example, "J1#C9"
                        // gives jobId "J1" and clientId "C9".
                        String id = notificationJson.getString("key");
                        String type = notificationJson.getString("type");
                        String jobId = id.split("#")[0];
                        String clientId = id.split("#")[1];
                        loadAccountDetails(this);
                        // Home is committed under the job details screen, so closing that screen
                        // lands on Home.
                        showFragment(HomeFragment.newInstance(userDetails));
                        // Records the job-to-client pair in userDetails' extras before userDetails
                        // is put into the job details intent.
                        userDetails.getExtras().put(jobId, clientId);
                        Intent jobDetailsIntent = new Intent(MainScreenActivity.this, JobDetails.class);
                        jobDetailsIntent.putExtra("userDetails", userDetails);
                        jobDetailsIntent.putExtra("clientId", clientId);
                        jobDetailsIntent.putExtra("jobId", jobId);
                        jobDetailsIntent.putExtra("type", type);
                        startActivity(jobDetailsIntent);
                        if (drawerLayout.isDrawerOpen(START))
                            drawerLayout.closeDrawer(START);
                        if (drawerLayout.isDrawerOpen(END))
                            drawerLayout.closeDrawer(END);
                        break;
                    } catch (JSONException e) {
                        loadAccountDetails(this);
                        showFragment(UpcomingJobsFragment.newInstance(userDetails));
                    }
                    break;

                // checkOut expects a "jobId" extra. Like the default path, every route loads the
                // account, so the I-card and profile get its values.
                case "checkOut":
                    loadAccountDetails(this);
                    String jobId = getIntent().getStringExtra("jobId");
                    showFragment(CheckOutFragment.newInstance(userDetails, jobId));
                    break;
                case "transaction":
                    loadAccountDetails(this);
                    showFragment(TransactionHistoryFragment.newInstance(userDetails));
                    break;
                // Covers an empty or unrecognised value, including a null extra, which was turned
                // into "" above.
                default:
                    loadAccountDetails(this);
                    showFragment(HomeFragment.newInstance(userDetails));
                    break;

            }
        }
        // Both calls run on every creation, including recreation, so the header and menus always
        // match current resources and stored values.
        updateHeaderTexts();
        setupDrawerMenus();
        // Indexes 1 to 5 match menu positions 1 to 5. These instances are created once per
        // onCreate, so choosing the same menu item again shows the same fragment object.
        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(HomeFragment.newInstance(userDetails));
        fragments.add(UpcomingJobsFragment.newInstance(userDetails));
        fragments.add(UnconfirmedJobsFragment.newInstance(userDetails));
        fragments.add(MyJobsFragment.newInstance(userDetails));
        fragments.add(TransactionHistoryFragment.newInstance(userDetails));
        fragments.add(ContactUsFragment.newInstance());

        menuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                switch (position) {
                    case 0:
                        if (drawerLayout.isDrawerOpen(START))
                            drawerLayout.closeDrawer(START);
                        if (drawerLayout.isDrawerOpen(END))
                            drawerLayout.closeDrawer(END);
                        // Position 0 starts a new MainScreenActivity with userDetails and no
                        // "fragment" extra, so it takes the default route and opens on Home.
                        intent = new Intent(MainScreenActivity.this, MainScreenActivity.class);
                        intent.putExtra("userDetails", userDetails);
                        startActivity(intent);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // These positions index straight into the fragments list, so inserting a
                        // menu entry means inserting a fragment at the same index.
                        showFragment(fragments.get(position));
                        break;
                    case 6:
                        // Opens the I-card screen with the current userDetails, including any
                        // values loaded from preferences.
                        Intent icardIntent = new Intent(MainScreenActivity.this, I_card_Activity.class);
                        icardIntent.putExtra("userDetails", userDetails);
                        startActivity(icardIntent);
                        if (drawerLayout.isDrawerOpen(START))
                            drawerLayout.closeDrawer(START);
                        if (drawerLayout.isDrawerOpen(END))
                            drawerLayout.closeDrawer(END);
                        break;
                    case 7:
                        if (drawerLayout.isDrawerOpen(START))
                            drawerLayout.closeDrawer(START);
                        if (drawerLayout.isDrawerOpen(END))
                            drawerLayout.closeDrawer(END);
                        // Opens the profile screen with the current userDetails.
                        intent = new Intent(MainScreenActivity.this, UserProfile.class);
                        intent.putExtra("userDetails", userDetails);
                        startActivity(intent);
                        break;

                }
            }
        });
        settingItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow settingsArray: 0 is language, 1 is password, 2 is sign out.
                switch (position) {

                    case 0:
                        // LanguageFragment reports a chosen language through onLanguageChanged on
                        // this activity.
                        showFragment(LanguageFragment.newInstance(userDetails));
                        break;
                    case 1:
                        Intent changePasswordIntent = new Intent(MainScreenActivity.this, ChangePassword.class);
                        changePasswordIntent.putExtra("userDetails", userDetails);
                        startActivity(changePasswordIntent);
                        if (drawerLayout.isDrawerOpen(START))
                            drawerLayout.closeDrawer(START);
                        if (drawerLayout.isDrawerOpen(END))
                            drawerLayout.closeDrawer(END);
                        break;
                    case 2:
                        // Sign out asks for confirmation first; only the positive button calls
                        // logout, and the drawers are left as they are.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainScreenActivity.this);
                        alertBuilder.setTitle("Logout");
                        alertBuilder.setMessage("Do You Want to Logout?");
                        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                        alertBuilder.create().show();

                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        // Inflates the settings item that onOptionsItemSelected uses to toggle the end drawer.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The registered flag is cleared only by the instance that registered the receiver. An
        // instance that skipped registration leaves the flag unchanged.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            userDetails.setNetworkReceiverRegistered(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.settings) {
            // Closes the start drawer first, so the settings action never leaves both drawers
            // open.
            if (drawerLayout.isDrawerVisible(START))
                drawerLayout.closeDrawer(START);
            if (drawerLayout.isDrawerOpen(END)) {
                drawerLayout.closeDrawer(END);
            } else {
                drawerLayout.openDrawer(END);
            }
            return true;
        } else if (drawerToggle.onOptionsItemSelected(item)) {
            if (drawerLayout.isDrawerVisible(END))
                drawerLayout.closeDrawer(END);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs before super so a receiver exists during restore. It reads the userDetails that
        // onCreate already set.
        if (!userDetails.isNetworkReceiverRegistered()){
            registerNetworkReceiver();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLanguageChanged() {
        // Reads the saved language code, defaulting to "en", and applies it to this activity's
        // resources.
        SharedPreferences settingsPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        String languageCode = settingsPreferences.getString("language", "en");
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(languageCode);
        resources.updateConfiguration(configuration, dm);
        // The header and drawer text were read from resources, so they are rebuilt to show the new
        // language. Fragments already on screen are not rebuilt here.
        updateHeaderTexts();
        setupDrawerMenus();
    }

    /**
     * Handles the reply to the fixers request started by loadAccountDetails. It stores the first
     * array element in preferences and mirrors it into userDetails. Any JSONException, including
     * one from an empty array, stops the method, and nothing is stored because apply has not yet
     * run.
     */
    @Override
    public void onResponse(String response, String url) {
        try {

            // Parsing comes before the url check, so a reply that is not a JSON array ends in the
            // catch.
            JSONArray accountDetailsArray = new JSONArray(response);
            if(url.equals("https://api.service.example/v1/fixers")){
                SharedPreferences accountDetailsPreferences = getSharedPreferences("accountDetails", MODE_PRIVATE);
                SharedPreferences.Editor accountDetailsEditor = accountDetailsPreferences.edit();
                accountDetailsEditor.putString("name", accountDetailsArray.getJSONObject(0).has("name") ? accountDetailsArray.getJSONObject(0).getString("name") : "");
                accountDetailsEditor.putString("efrProfileImg", accountDetailsArray.getJSONObject(0).has("efrProfileImg") ? accountDetailsArray.getJSONObject(0).getString("efrProfileImg") : "");
                accountDetailsEditor.putString("efrQRCode", accountDetailsArray.getJSONObject(0).has("efrQRCode") ? accountDetailsArray.getJSONObject(0).getString("efrQRCode") : "");
                accountDetailsEditor.putString("type", accountDetailsArray.getJSONObject(0).has("type") ? accountDetailsArray.getJSONObject(0).getString("type") : "");
                accountDetailsEditor.putString("id", accountDetailsArray.getJSONObject(0).has("id") ? accountDetailsArray.getJSONObject(0).getString("id") : "");
                accountDetailsEditor.putString("mobile", accountDetailsArray.getJSONObject(0).has("mobile") ? accountDetailsArray.getJSONObject(0).getString("mobile") : "");
                // The server's currentBalance is stored under "balance", the key that
                // updateHeaderTexts and loadAccountDetails read.
                accountDetailsEditor.putInt("balance", accountDetailsArray.getJSONObject(0).has("currentBalance") ? accountDetailsArray.getJSONObject(0).getInt("currentBalance") : 0);
                String lastBalanceUpdate = "";
                String registrationDate = "";
                // Dates are formatted by NetworkUtils.formatDate. When a date field is absent, its
                // stored preference keeps its old value, while userDetails gets "".
                if (accountDetailsArray.getJSONObject(0).has("insertedTimestamp")) {
                    registrationDate = NetworkUtils.formatDate(accountDetailsArray.getJSONObject(0).getString("insertedTimestamp"));
                  accountDetailsEditor.putString("regDate", registrationDate);
                }
                if (accountDetailsArray.getJSONObject(0).has("balanceUpdatedDate")) {
                    lastBalanceUpdate = NetworkUtils.formatDate(accountDetailsArray.getJSONObject(0).getString("balanceUpdatedDate"));
                    accountDetailsEditor.putString("lastBalUpdate", NetworkUtils.formatDate(accountDetailsArray.getJSONObject(0).getString("balanceUpdatedDate")));
                }
                // The local contact is the userName field nested inside the ndmName object.
                if(accountDetailsArray.getJSONObject(0).has("ndmName"))
                    accountDetailsEditor.putString("localContact", accountDetailsArray.getJSONObject(0).getJSONObject("ndmName").getString("userName"));
                if(accountDetailsArray.getJSONObject(0).has("serviceCategory") && accountDetailsArray.getJSONObject(0).getJSONObject("serviceCategory").has("serviceCatgName"))
                    accountDetailsEditor.putString("serviceCatgName", accountDetailsArray.getJSONObject(0).getJSONObject("serviceCategory").getString("serviceCatgName"));
                if(accountDetailsArray.getJSONObject(0).has("city") && accountDetailsArray.getJSONObject(0).getJSONObject("city").has("city_name"))
                    accountDetailsEditor.putString("city_name", accountDetailsArray.getJSONObject(0).getJSONObject("city").getString("city_name"));
                if(accountDetailsArray.getJSONObject(0).has("pinCode"))
                    accountDetailsEditor.putString("pinCode", accountDetailsArray.getJSONObject(0).getString("pinCode"));
                if(accountDetailsArray.getJSONObject(0).has("status"))
                    accountDetailsEditor.putInt("status", accountDetailsArray.getJSONObject(0).getInt("status"));
                // apply updates the in-memory preferences at once, so the updateHeaderTexts call
                // at the end of this method reads the new name and balance.
                accountDetailsEditor.apply();

                // Mirrors the same fields into userDetails so screens later opened with it match
                // the stored values.
                userDetails.setProfileImageUrl(accountDetailsArray.getJSONObject(0).has("efrProfileImg") ? accountDetailsArray.getJSONObject(0).getString("efrProfileImg") : "");
                userDetails.setEfrId(accountDetailsArray.getJSONObject(0).has("id") ? accountDetailsArray.getJSONObject(0).getString("id") : "");
                userDetails.setMobile(accountDetailsArray.getJSONObject(0).has("mobile") ? accountDetailsArray.getJSONObject(0).getString("mobile") : "");
                userDetails.setEmployeeType(accountDetailsArray.getJSONObject(0).has("type") ? accountDetailsArray.getJSONObject(0).getString("type") : "");
                userDetails.setName(accountDetailsArray.getJSONObject(0).has("name") ? accountDetailsArray.getJSONObject(0).getString("name") : "");
                userDetails.setBalance(accountDetailsArray.getJSONObject(0).has("currentBalance") ? accountDetailsArray.getJSONObject(0).getInt("currentBalance") : 0);
                // Uses the formatted date strings computed above, which are "" when the fields
                // were absent.
                userDetails.setRegistrationDate(registrationDate);
                userDetails.setLastBalanceUpdate(lastBalanceUpdate);
                userDetails.setLocalContact(accountDetailsArray.getJSONObject(0).has("ndmName") ? accountDetailsArray.getJSONObject(0).getJSONObject("ndmName").getString("userName") : "");
                userDetails.setCityName(accountDetailsArray.getJSONObject(0).has("city") && accountDetailsArray.getJSONObject(0).getJSONObject("city").has("city_name") ? accountDetailsArray.getJSONObject(0).getJSONObject("city").getString("city_name") : "");
                // Without pinCode the pin code becomes "******", while the stored pinCode is left as
                // it was.
                if(accountDetailsArray.getJSONObject(0).has("pinCode"))
                    userDetails.setPinCode(accountDetailsArray.getJSONObject(0).getString("pinCode"));
                else
                    userDetails.setPinCode("******");
                // A missing status becomes 0 in userDetails, while the stored "status" key keeps
                // its old value.
                userDetails.setStatus(accountDetailsArray.getJSONObject(0).has("status") ? accountDetailsArray.getJSONObject(0).getInt("status") : 0);
                if(accountDetailsArray.getJSONObject(0).has("serviceCategory") && accountDetailsArray.getJSONObject(0).getJSONObject("serviceCategory").has("serviceCatgName"))
                    userDetails.setServiceCategory(accountDetailsArray.getJSONObject(0).getJSONObject("serviceCategory").getString("serviceCatgName"));
                // setServiceCategory and setQrCodeUrl keep their previous values when these fields
                // are absent.
                if(accountDetailsArray.getJSONObject(0).has("efrQRCode"))
                    userDetails.setQrCodeUrl(accountDetailsArray.getJSONObject(0).getString("efrQRCode"));
                // Redraws the greeting and balance from the preferences just written.
                updateHeaderTexts();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
