/*
 * Shows a user's own transaction history and, for managers, their team's history, in two
 * switchable lists. Each load asks the local table for its newest cached date and requests from
 * the server only from that date to tomorrow; with no cached rows, only the user id is sent.
 * Server replies are upserted into a local content-provider table, and then loader 9 (personal) or
 * loader 18 (team) is restarted so the list re-reads that table. The first personal row decides
 * whether the team button appears. Buttons and swipe-to-refresh re-run the same load paths, which
 * depend on the views and fields bound in onCreateView.
 */
package velterel.channelplay.easyfix.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.easyfix.partners.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.TransactionDetails;
import velterel.channelplay.easyfix.utils.NetworkUtils;
import velterel.channelplay.easyfix.adapters.TransactionAdapter;
import velterel.channelplay.easyfix.adapters.TransactionStatusAdapter;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.contracts.TeamTransactionContract;
import velterel.channelplay.easyfix.contracts.TransactionHistoryContract;
import velterel.channelplay.easyfix.loader.EfrTransactionLoader;
import velterel.channelplay.easyfix.loader.ManagerTransactionLoader;
import velterel.channelplay.easyfix.model.TransactionItem;
import velterel.channelplay.easyfix.model.UserDetails;

/**
 * The fragment itself is the network callback and loader callback for the personal list only. The
 * team list uses anonymous objects for both, so its replies and loader results touch the team
 * views and team warning text instead.
 */
public class TransactionHistoryFragment extends Fragment implements ApiRequester.ApiCallback,
        LoaderManager.LoaderCallbacks<List<TransactionItem>> {

    /**
     * Read from the arguments in onCreateView. Its getUserId is the filter for every table query,
     * server request and loader, so any load started before onCreateView runs would dereference
     * null.
     */
    private UserDetails userDetails;
    /**
     * Shared by the load and save methods and by both loaders. It is assigned in onCreateView and
     * again in each onCreateLoader.
     */
    private ContentResolver contentResolver;
    private ListView transactionList, teamTransactionList;
    /**
     * One spinner serves both lists. It is shown at the start of each load and hidden on response,
     * error or the offline path.
     */
    private RelativeLayout progressBar;
    /**
     * warningText is shared by both lists. The show methods hide it when switching, and each empty
     * result or matching error sets it to that list's "no transactions" text.
     */
    TextView warningText, amountTitleText;
    LinearLayout myTransactionLayout, teamTransactionLayout;
    private Context context;
    Button myTransactionButton, teamTransactionButton;
    SwipeRefreshLayout swipeRefresh, teamSwipeRefresh;
    /**
     * Replaced with a new adapter each time loader 18 delivers rows.
     */
    private TransactionAdapter teamAdapter;

    /**
     * Fetches the manager's team transactions, or shows the cached team rows when offline. The
     * reply goes to the listener below, which saves to the team table and restarts loader 18.
     */
    private void loadTeamTransactions() {
        progressBar.setVisibility(View.VISIBLE);
        JSONObject params = new JSONObject();

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Adding one day makes endDate the day after today, formatted yyyy-MM-dd, so the requested
        // range extends past the current date.
        cal.add(Calendar.DATE, 1);
        String endDate = sdf.format(cal.getTime());

        // Finds the newest cached team row for this manager. Rows are ordered by SQLite
        // datetime(date) descending, and LIMIT 1 is appended to the sort clause so at most one row
        // comes back.
        Cursor cursor = this.contentResolver.query(TeamTransactionContract.contentUri,
                TeamTransactionContract.projectionColumns,
                "managerId = ? ",
                new String[]{userDetails.getUserId()}, "datetime(date) DESC LIMIT 1");

        if (cursor != null) {
            try {
                // A cached row turns the request into an incremental one, starting at the newest
                // stored date. With an empty table, only the id is sent and no date range is
                // given.
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        String date = cursor.getString(cursor.getColumnIndex("date"));
                        // JSONObject.put returns the same object, so the chain and the
                        // reassignment both refer to the one params object.
                        params = params.put("id", userDetails.getUserId())
                                .put("startDate", date)
                                .put("endDate", endDate);
                    }
                } else {
                    params = params.put("id", userDetails.getUserId());
                }
                cursor.close();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // When offline, the team list falls back to the cached table without a request.
        if (NetworkUtils.isNetworkAvailable(context)) {
            ApiRequester requester = new ApiRequester();
            // A separate listener is used so that team results never reach the fragment's own
            // onError and onResponse, which update the personal views.
            requester.setListener(new ApiRequester.ApiCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiRequester.getBasicAuthHeaders();
                }

                @Override
                public void onError(VolleyError error, String url) {
                    // The match runs on the error's string form. Any error text containing "404"
                    // or the server's no-transactions message shows the team warning, while every
                    // other error only stops the spinners.
                    if (error != null)
                        if (error.toString().contains("404") || error.toString().contains("No transactions found for this criterion")) {
                            if (warningText.getVisibility() == View.GONE) {
                                warningText.setVisibility(View.VISIBLE);
                            }
                            warningText.setText(R.string.text_no_team_tx);
                        }
                    // The spinner and refresh indicator are cleared for every error, matched or
                    // not, so the screen never stays in a loading state.
                    progressBar.setVisibility(View.GONE);
                    if (teamSwipeRefresh.isRefreshing())
                        teamSwipeRefresh.setRefreshing(false);
                }

                @Override
                public void onResponse(String response, String url) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        // A reply that is not a JSON array throws here and is caught, so nothing
                        // is saved, but the refresh indicator is still stopped below.
                        JSONArray jsonArray = new JSONArray(response);
                        // Saves only when the url is the team endpoint. Any other url is
                        // ignored apart from stopping the refresh.
                        if (url.equals("https://api.service.example/v1/technicians/teamTransactions"))
                            saveTeamTransactions(jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (teamSwipeRefresh.isRefreshing())
                        teamSwipeRefresh.setRefreshing(false);
                }
            });
            // Sends the id and optional date range built above. The result arrives in the listener
            // set just before.
            requester.requestJsonArray(getContext(), Request.Method.GET, "https://api.service.example/v1/technicians/teamTransactions", params);
        } else {
            // When offline, no request is made, so the spinner and refresh indicator must be
            // stopped here directly.
            progressBar.setVisibility(View.GONE);
            teamSwipeRefresh.setRefreshing(false);
            restartTeamLoader();
        }
    }

    /**
     * Works like loadTeamTransactions, but uses the personal table filtered by efrId, and replies
     * go to this fragment's onError and onResponse. It has no offline branch, so the request is
     * attempted whether or not a network is available.
     */
    private void loadMyTransactions() {
        progressBar.setVisibility(View.VISIBLE);
        ApiRequester requester = new ApiRequester();

        JSONObject params = new JSONObject();

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        cal.add(Calendar.DATE, 1);
        String endDate = sdf.format(cal.getTime());

        // Same newest-row lookup as the team path, but matched on efrId against the personal
        // history table.
        Cursor cursor = contentResolver.query(TransactionHistoryContract.contentUri,
                TransactionHistoryContract.projectionColumns,
                "efrId = ? ",
                new String[]{userDetails.getUserId()}, "datetime(date) DESC LIMIT 1");
        if (cursor != null) {
            try {
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        String date = cursor.getString(cursor.getColumnIndex("date"));
                        params = params.put("id", userDetails.getUserId())
                                .put("startDate", date)
                                .put("endDate", endDate);
                    }
                } else {
                    params = params.put("id", userDetails.getUserId());
                }
                cursor.close();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // The fragment's own callbacks take the reply, and onResponse saves only replies from the
        // personal endpoint.
        requester.setListener(this);
        requester.requestJsonArray(getContext(), Request.Method.GET, "https://api.service.example/v1/technicians/transactions", params);
    }

    /**
     * The caller passes the first row's efrId and managerId. A managerId of "0"
     * hides the team button and shows the amount title. When efrId equals managerId, the user is
     * their own manager, so the team button is shown. Any other match hides both.
     */
    private void updateTeamButtons(String efrId, String managerId) {
        // The ids are compared as strings. saveTransactions writes "0" when the handymen object
        // lacks efrManagerId, so such a row hides the team button. For example, efrId "12" with
        // managerId "12" shows it, and efrId "12" with managerId "7" hides both views.
        if (managerId.equals("0")) {
            if (teamTransactionButton.getVisibility() == View.VISIBLE) {
                teamTransactionButton.setVisibility(View.GONE);
            }
            if (amountTitleText.getVisibility() == View.GONE) {
                amountTitleText.setVisibility(View.VISIBLE);
            }
        } else if (efrId.equals(managerId)) {
            if (teamTransactionButton.getVisibility() == View.GONE) {
                teamTransactionButton.setVisibility(View.VISIBLE);
            }
            if (amountTitleText.getVisibility() == View.GONE) {
                amountTitleText.setVisibility(View.VISIBLE);
            }
        } else {
            if (teamTransactionButton.getVisibility() == View.VISIBLE) {
                teamTransactionButton.setVisibility(View.GONE);
            }
            if (amountTitleText.getVisibility() == View.VISIBLE) {
                amountTitleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swaps to the team layout, clears any warning left from the personal list, and then fetches
     * from the server.
     */
    private void showTeamTransactions() {
        if (teamTransactionLayout.getVisibility() == View.GONE)
            teamTransactionLayout.setVisibility(View.VISIBLE);
        if (myTransactionLayout.getVisibility() == View.VISIBLE)
            myTransactionLayout.setVisibility(View.GONE);
        if (warningText.getVisibility() == View.VISIBLE)
            warningText.setVisibility(View.GONE);

        loadTeamTransactions();
    }

    /**
     * The mirror of showTeamTransactions. It is also called once from onCreateView on first
     * creation.
     */
    private void showMyTransactions() {
        if (myTransactionLayout.getVisibility() == View.GONE)
            myTransactionLayout.setVisibility(View.VISIBLE);
        if (teamTransactionLayout.getVisibility() == View.VISIBLE)
            teamTransactionLayout.setVisibility(View.GONE);
        if (warningText.getVisibility() == View.VISIBLE)
            warningText.setVisibility(View.GONE);

        loadMyTransactions();
    }

    /**
     * userDetails travels in the arguments bundle under "userDetails", and onCreateView reads it back with
     * that key. UserDetails must therefore stay Serializable.
     */
    public static TransactionHistoryFragment newInstance(UserDetails userDetails) {
        TransactionHistoryFragment fragment = new TransactionHistoryFragment();

        Bundle args = new Bundle();
        args.putSerializable("userDetails", userDetails);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * restartLoader with id 9 discards the current personal loader and builds a new one through
     * onCreateLoader, so rows just saved are read back. Any exception from the loader manager is
     * swallowed, leaving the list as it was.
     */
    private void restartMyLoader() {
        try {
            getLoaderManager().restartLoader(9, null, this);
        } catch (Exception ex) {
            // ignore
        }
    }

    private void restartTeamLoader() {
        try {
            // Id 18 keeps the team loader apart from the personal one. A new callbacks object is
            // passed on each restart, so results always go to these team-specific handlers.
            getLoaderManager().restartLoader(18, null, new LoaderManager.LoaderCallbacks<List<TransactionItem>>() {
                @Override
                public Loader<List<TransactionItem>> onCreateLoader(int id, Bundle args) {
                    contentResolver = getActivity().getContentResolver();
                    return new ManagerTransactionLoader(getActivity(), contentResolver, userDetails.getUserId());
                }

                @Override
                public void onLoadFinished(Loader<List<TransactionItem>> loader,
                              List<TransactionItem> transactionItems) {
                    // An empty team table shows the team warning. The adapter already set on the
                    // list is left in place.
                    if (transactionItems.size() == 0) {
                        if (warningText.getVisibility() == View.GONE) {
                            warningText.setVisibility(View.VISIBLE);
                        }
                        warningText.setText(getString(R.string.text_no_team_tx));
                    }
                    if (transactionItems.size() > 0) {
                        // A fresh adapter is built from the loaded rows instead of updating the
                        // old one, so the list always shows exactly what the table returned.
                        teamAdapter = new TransactionAdapter(context, transactionItems);
                        teamTransactionList.setAdapter(teamAdapter);
                        teamAdapter.notifyDataSetChanged();
                        if (warningText.getVisibility() == View.VISIBLE) {
                            warningText.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<TransactionItem>> loader) {
                    // Detaches the team rows when the loader is reset, so the list no longer shows
                    // data the loader has released.
                    teamTransactionList.setAdapter(null);
                }
            });
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Upserts each server transaction into the local history table, keyed by transactionId, then
     * reloads the list from that table. A repeated id in one response updates the same row rather
     * than adding a second. Missing "id", "amount", "balance" or "type" makes getString/getInt
     * throw, which stops the loop, leaves later items unsaved and skips restartMyLoader.
     */
    private void saveTransactions(JSONArray transactions) {
        try {
            Uri uri;
            JSONObject jsonObject;
            for (int i = 0; i < transactions.length(); i++) {
                jsonObject = transactions.getJSONObject(i);

                String transactionId = jsonObject.getString("id");

                // A missing transaction_date is stored as an empty string. A present one is passed
                // through NetworkUtils.formatDate before storing.
                String transactionDate = "";
                if (jsonObject.has("transaction_date"))
                    transactionDate = NetworkUtils.formatDate(jsonObject.getString("transaction_date"));


                String description = "";
                if (jsonObject.has("description"))
                    description = jsonObject.getString("description");
                int rawAmount = jsonObject.getInt("amount");
                String amount = "";

                int balanceBefore = 0;
                int balanceAfter = jsonObject.getInt("balance");

                int balanceType = jsonObject.getInt("type");

                // Type 1 lowers the balance: the amount is stored negated, and the prior balance
                // is recovered by adding it back. For example, amount 500 and balance 1200 give
                // "-500" and balanceBefore 1700, while type 2 gives "500" and 700. Large values
                // get UK grouping, such as "12,500". Any other type leaves the amount empty and
                // balanceBefore at 0.
                if (balanceType == 1) {
                    amount = NumberFormat.getInstance(Locale.UK).format(0 - rawAmount);
                    balanceBefore = balanceAfter + rawAmount;
                } else if (balanceType == 2) {
                    balanceBefore = balanceAfter - rawAmount;
                    amount = NumberFormat.getInstance(Locale.UK).format(rawAmount);
                }

                String easyFixerName = "";
                int efrId = 0;
                int managerId = 0;
                // The nested handymen object supplies the technician's id, manager id and name.
                // Any missing field keeps its default of 0 or empty, and the 0 manager id is what
                // updateTeamButtons later reads as "no manager".
                if (jsonObject.has("handymen")) {
                    JSONObject efrObject = jsonObject.getJSONObject("handymen");
                    if (efrObject.has("id"))
                        efrId = efrObject.getInt("id");
                    if (efrObject.has("efrManagerId"))
                        managerId = efrObject.getInt("efrManagerId");
                    if (efrObject.has("name"))
                        easyFixerName = efrObject.getString("name");
                }
                ContentValues cv = new ContentValues();
                cv.put("transactionId", transactionId);
                cv.put("date", transactionDate);
                cv.put("description", description);
                cv.put("amount", amount);
                cv.put("easyFixerName", easyFixerName);
                cv.put("balanceBefore", String.valueOf(balanceBefore));
                cv.put("balanceAfter", String.valueOf(balanceAfter));
                cv.put("efrId", efrId);
                cv.put("managerId", String.valueOf(managerId));

                uri = TransactionHistoryContract.contentUri;
                // Looks up this transactionId first, and the row count decides between update and
                // insert. A null cursor skips the item entirely.
                Cursor cursor = this.contentResolver.query(uri,
                        TransactionHistoryContract.projectionColumns, "transactionId = ? ", new String[]{transactionId}, null);

                if (cursor != null) {
                    try {
                        if (cursor.getCount() != 0) {
                            this.contentResolver.update(uri,
                                    cv, "transactionId = ? ",
                                    new String[]{transactionId});
                        } else {
                            this.contentResolver.insert(uri, cv);
                        }
                        cursor.close();
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                    }
                }
            }
            // The loader is restarted once, after the whole array is stored, so the list reloads a
            // single time per reply.
            restartMyLoader();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses each item exactly as saveTransactions does, with the same required fields and amount
     * rules, but upserts into the team table and then restarts loader 18. A missing required field
     * throws and stops the loop, so later items go unsaved and the team loader is not restarted.
     */
    private void saveTeamTransactions(JSONArray transactions) {
        try {
            Uri uri;
            JSONObject jsonObject;
            for (int i = 0; i < transactions.length(); i++) {
                jsonObject = transactions.getJSONObject(i);

                String transactionId = jsonObject.getString("id");

                String transactionDate = "";
                if (jsonObject.has("transaction_date"))
                    transactionDate = NetworkUtils.formatDate(jsonObject.getString("transaction_date"));


                String description = "";
                if (jsonObject.has("description"))
                    description = jsonObject.getString("description");
                int rawAmount = jsonObject.getInt("amount");
                String amount = "";

                int balanceBefore = 0;
                int balanceAfter = jsonObject.getInt("balance");

                int balanceType = jsonObject.getInt("type");

                if (balanceType == 1) {
                    amount = NumberFormat.getInstance(Locale.UK).format(0 - rawAmount);
                    balanceBefore = balanceAfter + rawAmount;
                } else if (balanceType == 2) {
                    balanceBefore = balanceAfter - rawAmount;
                    amount = NumberFormat.getInstance(Locale.UK).format(rawAmount);
                }

                String easyFixerName = "";
                int efrId = 0;
                int managerId = 0;
                if (jsonObject.has("handymen")) {
                    JSONObject efrObject = jsonObject.getJSONObject("handymen");
                    if (efrObject.has("id"))
                        efrId = efrObject.getInt("id");
                    if (efrObject.has("efrManagerId"))
                        managerId = efrObject.getInt("efrManagerId");
                    if (efrObject.has("name"))
                        easyFixerName = efrObject.getString("name");
                }
                ContentValues cv = new ContentValues();
                cv.put("transactionId", transactionId);
                cv.put("date", transactionDate);
                cv.put("description", description);
                cv.put("amount", amount);
                cv.put("balanceBefore", String.valueOf(balanceBefore));
                cv.put("balanceAfter", String.valueOf(balanceAfter));
                cv.put("efrId", String.valueOf(efrId));
                cv.put("easyFixerName", easyFixerName);
                cv.put("managerId", String.valueOf(managerId));

                // The team table is keyed by transactionId in the same way, so a repeated id
                // updates one row.
                uri = TeamTransactionContract.contentUri;
                Cursor cursor = this.contentResolver.query(uri,
                        TeamTransactionContract.projectionColumns, "transactionId = ? ", new String[]{transactionId}, null);

                if (cursor != null) {
                    try {
                        if (cursor.getCount() != 0) {
                            this.contentResolver.update(uri,
                                    cv, "transactionId = ? ",
                                    new String[]{transactionId});
                        } else {
                            this.contentResolver.insert(uri, cv);
                        }
                        cursor.close();
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                    }
                }
            }
            // Reloads the team list from the table, the same path the offline branch uses.
            restartTeamLoader();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds views, reads the arguments, starts loader 9, and wires the clicks and refreshes. The
     * fields it sets must be ready before any load runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.transaction_history_fragment, container, false);

        // This base context is used to build the adapters and the detail-screen intents.
        this.context = getActivity().getBaseContext();

        transactionList = view.findViewById(R.id.transactionHistory);
        teamTransactionList = view.findViewById(R.id.teamTransactionHistory);
        progressBar = view.findViewById(R.id.progressBar);
        warningText = view.findViewById(R.id.textViewWarning);
        amountTitleText = view.findViewById(R.id.textViewAmountTitle);
        myTransactionButton = view.findViewById(R.id.buttonMyTransaction);
        teamTransactionButton = view.findViewById(R.id.buttonTeamTransaction);
        myTransactionLayout = view.findViewById(R.id.linearLayoutTransaction);
        teamTransactionLayout = view.findViewById(R.id.linearLayoutTeamTransaction);

        myTransactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyTransactions();
            }
        });

        teamTransactionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeamTransactions();
            }
        });

        swipeRefresh = view.findViewById(R.id.swipeRefreshTransaction);
        teamSwipeRefresh = view.findViewById(R.id.swipeRefreshTeamTransaction);

        // Requires arguments set by newInstance. A fragment created without them has null
        // arguments, and this line would throw.
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        contentResolver = getActivity().getContentResolver();

        try {
            // Uses loader id 9, the same id restartMyLoader uses, so both refer to the
            // personal-history loader. The team loader uses 18 so the two lists keep separate
            // data.
            getLoaderManager().initLoader(9, null, this);
        } catch (Exception ex) {
            // ignore
        }

        transactionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is taken from the row view's transactionId TextView, so the adapters' row
                // layouts must contain that view. getText passes a CharSequence extra.
                TextView textView = view.findViewById(R.id.transactionId);
                Intent intent = new Intent(context, TransactionDetails.class);
                intent.putExtra("userDetails", userDetails);
                intent.putExtra("transactionId", textView.getText());
                // The "name" extra tells the detail screen whether a personal or a team
                // transaction was chosen, using a different string for each list.
                intent.putExtra("name", getString(R.string.transaction_selection_single));
                startActivity(intent);
            }
        });

        teamTransactionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = view.findViewById(R.id.transactionId);
                Intent intent = new Intent(context, TransactionDetails.class);
                intent.putExtra("userDetails", userDetails);
                intent.putExtra("transactionId", textView.getText());
                intent.putExtra("name", getString(R.string.transaction_selection_team));
                startActivity(intent);
            }
        });

        // Only a fresh creation makes the first request. A restored fragment relies on loader 9 to
        // redisplay the cached personal rows.
        if (savedInstanceState == null) {
            showMyTransactions();
        }

        // Pulling to refresh only re-requests. It does not switch layouts or clear the warning,
        // unlike the buttons.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMyTransactions();
            }
        });
        teamSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTeamTransactions();
            }
        });

        return view;
    }

    /**
     * Both the personal and team requests send the same basic-auth headers.
     */
    @Override
    public Map<String, String> getHeaders() {
        return ApiRequester.getBasicAuthHeaders();
    }

    /**
     * Same matching as the team listener's onError, but it shows the personal warning and stops
     * the personal refresh indicator.
     */
    @Override
    public void onError(VolleyError error, String url) {
        if (error != null)
            if (error.toString().contains("404") || error.toString().contains("No transactions found for this criterion")) {
                if (warningText.getVisibility() == View.GONE) {
                    warningText.setVisibility(View.VISIBLE);
                }
                warningText.setText(R.string.text_no_tx);
            }
        progressBar.setVisibility(View.GONE);
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onResponse(String response, String url) {
        try {
            progressBar.setVisibility(View.GONE);
            // A reply that cannot be parsed as an array is caught below, and the refresh indicator
            // is still stopped.
            JSONArray jsonArray = new JSONArray(response);
            // Responses whose url is not the personal endpoint are parsed but not saved.
            if (url.equals("https://api.service.example/v1/technicians/transactions"))
                saveTransactions(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public Loader<List<TransactionItem>> onCreateLoader(int id, Bundle args) {
        // contentResolver is also assigned in onCreateView, since a loader kept over a rotation is
        // reused without this callback, and the load and save methods use it.
        contentResolver = getActivity().getContentResolver();
        // Reads the personal history rows for this user id. The loader manager calls this for id
        // 9, on initLoader and on each restart.
        return new EfrTransactionLoader(getActivity(), contentResolver, userDetails.getUserId());
    }

    @Override
    public void onLoadFinished(Loader<List<TransactionItem>> loader, List<TransactionItem> data) {
        // An empty result shows the personal warning. A non-empty result replaces the adapter and
        // hides the warning.
        if (data.size() == 0) {
            if (warningText.getVisibility() == View.GONE) {
                warningText.setVisibility(View.VISIBLE);
            }
            warningText.setText(getString(R.string.text_no_tx));
        }
        if (data.size() > 0) {

            // Only the first row's ids are consulted. The team button stays as it was when the
            // table is empty.
            updateTeamButtons(data.get(0).getEfrId(), data.get(0).getManagerId());

            // The personal list uses TransactionStatusAdapter, while the team list uses
            // TransactionAdapter.
            BaseAdapter adapter =
                    new TransactionStatusAdapter(context, data);
            transactionList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (warningText.getVisibility() == View.VISIBLE) {
                warningText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TransactionItem>> loader) {
        // Releases the personal rows when loader 9 is reset.
        transactionList.setAdapter(null);
    }
}
