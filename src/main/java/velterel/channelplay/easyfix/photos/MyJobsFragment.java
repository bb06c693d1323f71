/*
 * Fetches a fixer's open, cancelled and completed jobs from a remote service, stores them through
 * a content resolver, and shows them in three tabbed job lists. loadJobs sends one request per
 * status, and each callback passes its parsed array, or an empty one on error, to saveJobs.
 * saveJobs upserts the rows and, once the shared finishedRequests count reaches three, restarts
 * the loader. The loader reads the stored rows back as three lists, and onLoadFinished hands them
 * to the pager adapter that feeds the child list fragments. onViewCreated must run first, because
 * it sets userDetails, the content resolver and the pager that every later step uses.
 */
package velterel.channelplay.easyfix.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.adapters.JobsPagerAdapter;
import velterel.channelplay.easyfix.contracts.CancelledJobsContract;
import velterel.channelplay.easyfix.contracts.CompletedJobsContract;
import velterel.channelplay.easyfix.contracts.OpenJobsContract;
import velterel.channelplay.easyfix.loader.JobHistoryLoader;
import velterel.channelplay.easyfix.model.ApiCredentials;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class MyJobsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<List<ApiCredentials>>> {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private UserDetails userDetails;
    /**
     * Set in onViewCreated and again in onCreateLoader; loadJobs and saveJobs both read it.
     */
    private ContentResolver contentResolver;
    private RelativeLayout progressBar;
    private JobsPagerAdapter pagerAdapter;
    /**
     * Each holds the last parsed response of one request and is passed straight on to saveJobs.
     */
    private JSONArray openJobsJson;
    private JSONArray cancelledJobsJson;
    private JSONArray completedJobsJson;
    /**
     * Counts finished job requests, successful or failed. The list reloads once it reaches 3, and
     * again on each later answer, which may belong to the refresh that is still under way. A
     * response whose body fails to parse never increments it.
     */
    private int finishedRequests = 0;
    /**
     * Fixed order of open, cancelled and completed, which the tab titles in setupViewPager must
     * follow index for index.
     */
    private List<JobListFragment> jobLists = new ArrayList<>();
    /**
     * Replaced wholesale by onLoadFinished from the loader's three lists.
     */
    private List<ApiCredentials> openJobs = new ArrayList<>();
    private List<ApiCredentials> cancelledJobs = new ArrayList<>();
    private List<ApiCredentials> completedJobs = new ArrayList<>();
    SwipeRefreshLayout swipeRefresh;


    /**
     * Puts the user into the arguments so it survives fragment recreation; onViewCreated reads it
     * back.
     */
    public static MyJobsFragment newInstance(UserDetails userDetails) {
        MyJobsFragment fragment = new MyJobsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("userDetails", userDetails);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Restarting instead of initialising makes the loader read the stored rows again after
     * saveJobs has written them. The id 2 matches the one passed to initLoader in onViewCreated.
     * Any exception is swallowed.
     */
    private void restartJobsLoader() {
        try {
            getLoaderManager().restartLoader(2, null, this);
        } catch (Exception e) {

        }
    }


    /**
     * Builds three new child fragments on each call and wires them, together with their titles,
     * into the pager and the tabs. The titles list and jobLists are paired by index, so their
     * orders must match.
     */
    private void setupViewPager() {
        jobLists = new ArrayList<>();
        ArrayList<String> jobTabsTitle = new ArrayList<String>() {{
            add(getString(R.string.open));
            add(getString(R.string.cancelled));
            add(getString(R.string.completed));
        }};
        // All three children get the same user, which they forward to the detail screen when a row
        // is tapped.
        JobListFragment openJobsFragment = JobListFragment.newInstance(userDetails);
        JobListFragment cancelledJobsFragment = JobListFragment.newInstance(userDetails);
        JobListFragment completedJobsFragment = JobListFragment.newInstance(userDetails);
        jobLists.add(openJobsFragment);
        jobLists.add(cancelledJobsFragment);
        jobLists.add(completedJobsFragment);
        pagerAdapter = new JobsPagerAdapter(getChildFragmentManager(), getActivity().getBaseContext(), jobLists, jobTabsTitle);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Sends one request per status. Open jobs are always requested without a date window.
     * Cancelled and completed jobs are requested only from the newest stored date onward when such
     * a row exists. For example, if stored cancelled rows exist, the newest one's date becomes
     * startDate and the device date plus one day becomes endDate; if none exist, only id and
     * status are sent.
     */
    private void loadJobs() {
        Cursor cancelledCursor = null;
        Cursor completedCursor = null;
        try {
            // The sort order carries LIMIT 1, so the cursor holds at most the single newest stored
            // row for this user, ordered by its date read as an SQLite datetime.
            cancelledCursor = contentResolver.query(CancelledJobsContract.contentUri, CancelledJobsContract
                            .projectionColumns,
                    "efrId = ? ", new String[]{userDetails.getUserId()}, "datetime(date) " +
                            "DESC " +
                            "LIMIT 1");
            completedCursor = contentResolver.query(CompletedJobsContract.contentUri, CompletedJobsContract
                            .projectionColumns,
                    "efrId = ? ", new String[]{userDetails.getUserId()}, "datetime(date) DESC" +
                            " LIMIT 1");
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Calendar.add rolls over month and year, so the last day of a month moves to the
            // first of the next.
            calendar.add(Calendar.DATE, 1);
            // endDate uses yyyy-MM-dd in the default locale.
            String currentDate = dateFormat.format(calendar.getTime());
            final ApiRequester openJobsApiRequester = new ApiRequester();
            JSONObject openJobParams = new JSONObject();
            progressBar.setVisibility(View.VISIBLE);
            // Reset before any request goes out, so this round's answers count from zero; answers
            // still pending from an earlier round add to the same counter.
            finishedRequests = 0;
            final ApiRequester cancelledJobsRequester = new ApiRequester();
            JSONObject cancelledJobsParams = new JSONObject();
            final ApiRequester completedJobsApiRequester = new ApiRequester();
            JSONObject completedJobsParams = new JSONObject();
            try {
                openJobParams.put("id", userDetails.getUserId()).put("status", "open");
                // If a cursor is null, its params stay an empty JSON object and that request goes
                // out without id or status.
                if (cancelledCursor != null) {
                    if (cancelledCursor.getCount() != 0) {
                        if (cancelledCursor.moveToFirst()) {
                            // The stored date string is sent unchanged as the start of the window.
                            String cancelledDate = cancelledCursor.getString(cancelledCursor.getColumnIndex("date"));
                            cancelledJobsParams.put("id", userDetails.getUserId()).put("status", "cancelled").put
                                    ("startDate", cancelledDate).put("endDate",
                                    currentDate);
                        }
                    } else {
                        // No stored rows, so no window: the whole history for this status is
                        // requested.
                        cancelledJobsParams.put("id", userDetails.getUserId()).put("status", "cancelled");
                    }
                }
                if (completedCursor != null) {
                    if (completedCursor.getCount() != 0) {
                        if (completedCursor.moveToFirst()) {
                            String completedDate = completedCursor.getString(completedCursor.getColumnIndex("date"));
                            // Completed jobs are requested with the status value closed, which is
                            // also the jobsType that saveJobs switches on for them.
                            completedJobsParams.put("id", userDetails.getUserId()).put("status", "closed").put
                                    ("startDate",
                                            completedDate)
                                    .put("endDate", currentDate);
                        }
                    } else {
                        completedJobsParams.put("id", userDetails.getUserId()).put("status", "closed");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            openJobsApiRequester.setListener(new ApiRequester.ApiCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    // All three requests use the same basic auth headers from ApiRequester.
                    return ApiRequester.getBasicAuthHeaders();
                }

                @Override
                public void onError(VolleyError volleyError, String url) {
                    // Each failed request hides the spinner at once, even while the other requests
                    // are still running.
                    progressBar.setVisibility(View.GONE);
                    if (volleyError != null && volleyError.getMessage() != null) {
                        try {
                            // The error message is parsed as JSON. A subCode of 4004 clears this
                            // user's stored open jobs; any other subCode, or a body that does not
                            // parse, leaves them in place.
                            JSONObject errorJson = new JSONObject(volleyError.getMessage());
                            String errorCode = errorJson.getString("subCode");
                            if (errorCode != null) {
                                if (errorCode.equals("4004")) {
                                    contentResolver.delete(OpenJobsContract.contentUri, "efrId = ? ",
                                            new String[]{userDetails.getUserId()});
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Counting the failure and saving an empty array lets an error still complete
                    // the round of three and trigger the reload.
                    finishedRequests += 1;
                    saveJobs(new JSONArray(), "open");
                }

                @Override
                public void onResponse(String response, String url) {
                    try {
                        // All of this user's open rows are deleted before the new answer is
                        // stored, so open jobs missing from it disappear. Cancelled and completed
                        // rows are never deleted here and only accumulate through upserts.
                        contentResolver.delete(OpenJobsContract.contentUri, "efrId = ? ",
                                new String[]{userDetails.getUserId()});
                        openJobsJson = new JSONArray(response);
                        finishedRequests += 1;
                        saveJobs(openJobsJson, "open");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // All three requests go to the same endpoint and differ only in their params; each
            // answer reaches its own callback, so the status is known from the listener and not
            // from the url.
            openJobsApiRequester.requestJsonArray(getActivity().getBaseContext(), Request.Method.GET,
                    "https://core.service.example/v1/fixers/jobs", openJobParams);

            cancelledJobsRequester.setListener(new ApiRequester.ApiCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiRequester.getBasicAuthHeaders();
                }

                @Override
                public void onError(VolleyError volleyError, String url) {
                    progressBar.setVisibility(View.GONE);
                    // Same counting as the open-jobs error path, without touching stored rows.
                    finishedRequests += 1;
                    saveJobs(new JSONArray(), "cancelled");
                }

                @Override
                public void onResponse(String response, String url) {
                    try {
                        cancelledJobsJson = new JSONArray(response);
                        finishedRequests += 1;
                        saveJobs(cancelledJobsJson, "cancelled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            cancelledJobsRequester.requestJsonArray(getActivity().getBaseContext(), Request.Method.GET,
                    "https://core.service.example/v1/fixers/jobs", cancelledJobsParams);

            completedJobsApiRequester.setListener(new ApiRequester.ApiCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiRequester.getBasicAuthHeaders();
                }

                @Override
                public void onError(VolleyError volleyError, String url) {
                    progressBar.setVisibility(View.GONE);
                    finishedRequests += 1;
                    saveJobs(new JSONArray(), "closed");
                }

                @Override
                public void onResponse(String response, String url) {
                    try {
                        completedJobsJson = new JSONArray(response);
                        finishedRequests += 1;
                        saveJobs(completedJobsJson, "closed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            completedJobsApiRequester.requestJsonArray(getActivity().getBaseContext(), Request.Method.GET,
                    "https://core.service.example/v1/fixers/jobs", completedJobsParams);
        } finally {
            // The cursors are needed only to read the start dates, so they are closed once the
            // requests are dispatched; the callbacks do not use them.
            if (cancelledCursor != null)
                cancelledCursor.close();
            if (completedCursor != null)
                completedCursor.close();
        }
        // Runs right after dispatch, not when the answers arrive.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myJobsView = inflater.inflate(R.layout.my_jobs, container, false);
        progressBar = myJobsView.findViewById(R.id.progressBar);
        tabLayout = myJobsView.findViewById(R.id.jobsTabs);
        viewPager = myJobsView.findViewById(R.id.myJobsViewPager);
        swipeRefresh = myJobsView.findViewById(R.id.swipeRefreshMyJobs);
        return myJobsView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes arguments exist, which newInstance guarantees for fragments created through it.
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        contentResolver = getActivity().getContentResolver();
        setupViewPager();
        try {
            // initLoader reuses a loader that survived a configuration change, keeping its data,
            // while restartJobsLoader later forces a fresh read.
            getLoaderManager().initLoader(2, null, this);
        } catch (Exception e) {
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is hidden at once; loadJobs shows progressBar instead until
                // the answers arrive.
                swipeRefresh.setRefreshing(false);
                loadJobs();
            }
        });

        // Only a first creation goes to the network; after recreation, the loader supplies the
        // stored rows without a new fetch.
        if (savedInstanceState == null) {
            loadJobs();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<List<ApiCredentials>>> loader, List<List<ApiCredentials>> data) {
        // The loader's lists come in the order open, cancelled, completed, matching the tabs and
        // jobLists.
        openJobs = data.get(0);
        cancelledJobs = data.get(1);
        completedJobs = data.get(2);
        // The pager adapter passes the three lists on to the child fragments, and
        // notifyDataSetChanged makes the pager redraw its pages.
        pagerAdapter.setAllJobs(openJobs, cancelledJobs, completedJobs);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Upserts each job keyed on jobId. The date comes from the field matching jobsType and stays
     * empty if that field is absent. A job without id or client.clientId throws JSONException.
     * That abandons the remaining jobs and also skips the finishedRequests check, so no reload
     * happens.
     */
    private void saveJobs(JSONArray jobsJson, String jobsType) {
        try {
            for (int i = 0; i < jobsJson.length(); i++) {
                JSONObject job = jobsJson.getJSONObject(i);
                String jobId = job.getString("id");
                JSONObject client = job.getJSONObject("client");
                String clientId = client.getString("clientId");

                ContentValues values = new ContentValues();
                String jobDate = "";
                Cursor cursor = null;

                // The three cases differ only in the date field they read and the content URI they
                // write to. Each stores jobId, the formatted date, clientId and the current user's
                // id.
                switch (jobsType) {
                    case "open":
                        if (job.has("requested_date")) {
                            jobDate = NetworkUtils.formatDate(job.getString("requested_date"));
                        }
                        values.put("jobId", jobId);
                        values.put("date", jobDate);
                        values.put("clientId", clientId);
                        values.put("efrId", userDetails.getUserId());
                        // The existence check filters on jobId alone, not on the user, so a jobId
                        // that is already stored gets that row updated, efrId included.
                        cursor = contentResolver.query(OpenJobsContract.contentUri, OpenJobsContract
                                        .projectionColumns,
                                "jobId = ? ", new String[]{jobId}, null);
                        if (cursor != null) {
                            try {
                                if (cursor.getCount() != 0) {
                                    contentResolver.update(OpenJobsContract.contentUri, values, "jobId = ? ",
                                            new String[]{jobId});
                                } else {
                                    contentResolver.insert(OpenJobsContract.contentUri, values);
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            } finally {
                                cursor.close();
                            }
                        }
                        break;
                    case "cancelled":
                        if (job.has("cancelled_date")) {
                            jobDate = NetworkUtils.formatDate(job.getString("cancelled_date"));
                        }
                        values.put("jobId", jobId);
                        values.put("date", jobDate);
                        values.put("clientId", clientId);
                        values.put("efrId", userDetails.getUserId());
                        cursor = contentResolver.query(CancelledJobsContract.contentUri, CancelledJobsContract
                                        .projectionColumns,
                                "jobId = ? ", new String[]{jobId}, null);
                        if (cursor != null) {
                            try {
                                if (cursor.getCount() != 0) {
                                    contentResolver.update(CancelledJobsContract.contentUri, values, "jobId = ? ",
                                            new String[]{jobId});
                                } else {
                                    contentResolver.insert(CancelledJobsContract.contentUri, values);
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            } finally {
                                cursor.close();
                            }
                        }
                        break;
                    case "closed":
                        if (job.has("completion_date")) {
                            jobDate = NetworkUtils.formatDate(job.getString("completion_date"));
                        }
                        values.put("jobId", jobId);
                        values.put("date", jobDate);
                        values.put("clientId", clientId);
                        values.put("efrId", userDetails.getUserId());
                        cursor = contentResolver.query(CompletedJobsContract.contentUri, CompletedJobsContract
                                        .projectionColumns,
                                "jobId = ? ", new String[]{jobId}, null);
                        if (cursor != null) {
                            try {
                                if (cursor.getCount() != 0) {
                                    contentResolver.update(CompletedJobsContract.contentUri, values, "jobId = ? ",
                                            new String[]{jobId});
                                } else {
                                    contentResolver.insert(CompletedJobsContract.contentUri, values);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cursor.close();
                            }
                        }
                        break;
                }
            }
            // all three job requests have answered
            if (finishedRequests >= 3) {
                // Whichever callback answers last triggers the reload, so the order in which the
                // three replies arrive does not matter. Late answers of an earlier refresh count
                // too, so every answer past the third reloads again.
                progressBar.setVisibility(View.GONE);
                restartJobsLoader();
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<List<List<ApiCredentials>>> onCreateLoader(int id, Bundle args) {
        contentResolver = getActivity().getContentResolver();
        // The loader reads back the same stored rows that saveJobs writes, filtered by this user's
        // id.
        return new JobHistoryLoader(getActivity(), contentResolver, userDetails.getUserId());
    }

    @Override
    public void onLoaderReset(Loader<List<List<ApiCredentials>>> loader) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
