/*
 * Shows a technician's upcoming jobs in a list backed by a local content provider. A network
 * fetch, started when the view is created and on swipe-to-refresh, delivers a JSON array to
 * onResponse, which clears this user's upcoming-job rows; saveJobs then flattens each job into one
 * row and writes it to both the upcoming-jobs and the job-details tables. refreshJobs then
 * restarts loader 1, whose UpcomingJobsLoader reads the rows back, and onLoadFinished hands them
 * to the adapter. Tapping a row opens JobDetails with that job's id and the client id stored for
 * it.
 */
package velterel.channelplay.easyfix.photos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.JobDetails;
import velterel.channelplay.easyfix.adapters.OverdueJobsAdapter;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.loader.UpcomingJobsLoader;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class UpcomingJobsFragment extends Fragment implements ApiRequester.ApiCallback, LoaderManager.LoaderCallbacks<List<Job>>{

    /**
     * List view whose items map by position onto the jobs field, so the two must hold the same
     * data.
     */
    private ListView jobsList;
    private UserDetails user;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts as an empty list given to the adapter, then is replaced by each loader result, so
     * item clicks index the list the adapter was last given.
     */
    private List<Job> jobs;
    private ContentResolver contentResolver;
    private Context context;
    /**
     * Overlay shown only while a fetch is in flight and hidden again by onResponse or onError.
     */
    private RelativeLayout progressBar;
    private OverdueJobsAdapter adapter;
    private TextView noJobsText;

    /**
     * The request body carries only the user id and the fixed status, and no request is sent when
     * the network is unavailable, so the progress overlay stays hidden in that case.
     */
    private void fetchUpcomingJobs(UserDetails user, String startDate, String endDate) {
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("id", user.getUserId());
            jsonParam.put("status", "upcoming");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            ApiRequester requester = new ApiRequester();
            requester.setListener(this);
            requester.requestJsonArray(getContext(), Request.Method.GET, "https://core.jobs-service.example/v1/technicians/jobs", jsonParam);
            progressBar.setVisibility(View.VISIBLE);
        }

    }
    public UpcomingJobsFragment() {

    }

    /**
     * Stores the user in the arguments bundle under "userDetails", which onCreateView reads back,
     * so the fragment must be created through this factory.
     */
    public static UpcomingJobsFragment newInstance(UserDetails user) {
        UpcomingJobsFragment f = new UpcomingJobsFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails", user);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResponse(String response, String url) {
        try {
            // Deleting every upcoming row for this user before saving makes each successful
            // response replace the cached list, so jobs no longer returned disappear from the
            // table.
            contentResolver.delete(UpComingJobsContract.contentUri, "efrId = ? ",
                    new String[] {user.getUserId()});
            noJobsText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            JSONArray result = new JSONArray(response);

            // Only responses for the jobs endpoint requested in fetchUpcomingJobs are saved; any
            // other URL still gets the delete above but nothing is stored.
            if (url.equals("https://core.jobs-service.example/v1/technicians/jobs")) {
                saveJobs(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array element becomes one ContentValues row, with every field defaulting to an empty
     * string when its key is absent. A JSONException on any job stops the loop, so later jobs are
     * not saved and refreshJobs is not called.
     */
    private void saveJobs(JSONArray jobs) {
        try {
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.getJSONObject(i);
                JSONObject serviceTypeObject = new JSONObject();
                if (job.has("service_type")) {
                    serviceTypeObject = job.getJSONObject("service_type");
                }
                String jobId = "";
                String createdOn = "";
                String description = "";
                String requestedBy = "";
                String jobStatus = "";
                // Default cost for jobs with a variable-charge service; it is replaced below only
                // when no variable service was found.
                String cost = "0 Rs. (Variable)";
                String customerName = "";
                String customerPhone = "";
                String customerId = "";
                String address = "";
                String latLng = "";
                String scheduledDate = "";
                String clientId = "";
                String jobServiceType = "";
                String collectedBy = "";
                String etaStatus = "";
                String currentStatus = "";
                String inspectionFlag = "NO";
                String serviceTypeToolNames = "";

                JSONArray jobServicesArray = new JSONArray();
                if (serviceTypeObject.has("services")) {
                    jobServicesArray = serviceTypeObject.getJSONArray("services");
                }

                int totalServiceAmount = 0;

                // Builds a comma-separated description and sums fixed charges. For services [type
                // 1, 300, "AC Repair"], [type 0], [type 1, 200, "Gas"], description becomes "AC
                // Repair,Service Variable Repair, Gas" and the total is 500.
                for (int j = 0; j < jobServicesArray.length(); j++) {
                    JSONObject serviceObject = jobServicesArray.getJSONObject(j);
                    String service = "";
                    int serviceChargeType = 0;
                    // A service without job_charge_type counts as type 0, the variable charge.
                    if (serviceObject.has("job_charge_type")) {
                        serviceChargeType = serviceObject.getInt("job_charge_type");
                    }
                    if (serviceChargeType == 0) {
                        // The variable marker is added at most once per job, however many variable
                        // services it has.
                        if (!description.contains("Service Variable Repair")) {
                            if (description.equals("")) {
                                service = "Service Variable Repair";
                            } else {
                                service = ",Service Variable Repair";
                            }
                        } else {
                            service = "";
                        }
                    } else {
                        // A fixed-charge service must carry service_amount; without it getInt
                        // throws and the whole save stops.
                        int serviceAmount = serviceObject.getInt("service_amount");
                        totalServiceAmount += serviceAmount;
                        if (serviceObject.has("service_name")) {
                            service = serviceObject.getString("service_name");
                            if (!description.equals("")) {
                                service = ", " + service;
                            }
                        } else {
                            service = "";
                        }
                    }
                    description += service;
                }

                // A fixed total is only shown when no service has a variable charge
                if (!description.contains("Service Variable Repair")) {
                    // With the example above the marker is present, so cost stays "0 Rs.
                    // (Variable)" even though 500 was summed; with only fixed services at 300 and
                    // 200 it becomes "500 Rs.".
                    cost = totalServiceAmount + " Rs.";
                }

                if (job.has("id")) {
                    jobId = job.getString("id");
                }
                if (job.has("created_date")) {
                    createdOn = NetworkUtils.formatDate(job.getString("created_date"));
                }
                if (serviceTypeObject.has("service_type_name")) {
                    jobServiceType = serviceTypeObject.getString("service_type_name");
                }
                if (serviceTypeObject.has("serviceTypeToolNames")) {
                    serviceTypeToolNames = serviceTypeObject.getString("serviceTypeToolNames");
                }

                if (job.has("status")) {
                    jobStatus = job.getString("status");
                }

                if (job.has("requested_date")) {
                    requestedBy = NetworkUtils.formatDate(job.getString("requested_date"));
                }

                // The isNull checks let the server send a JSON null for customer, address or
                // client without getJSONObject throwing.
                if (job.has("customer") && !job.isNull("customer")) {
                    JSONObject customerInfo = job.getJSONObject("customer");
                    if (customerInfo.has("mobile")) {
                        customerPhone = customerInfo.getString("mobile");
                    }
                    if (customerInfo.has("name")) {
                        customerName = customerInfo.getString("name");
                    }
                    if (customerInfo.has("id")) {
                        customerId = customerInfo.getString("id");
                    }
                }

                if (job.has("address") && !job.isNull("address")) {
                    JSONObject jobAddress = job.getJSONObject("address");
                    if (jobAddress.has("building")) {
                        // A building is joined as a prefix, so "B-4" and "Main Rd" give "B-4, Main
                        // Rd"; an empty building leaves just the address.
                        if (!jobAddress.getString("building").isEmpty()) {
                            address = jobAddress.getString("building") + ", ";
                        }
                    }
                    if (jobAddress.has("address")) {
                        address += jobAddress.getString("address");
                    }
                    if (jobAddress.has("gps")) {
                        latLng = jobAddress.getString("gps");
                    }
                }

                if (job.has("scheduled_date")) {
                    scheduledDate = NetworkUtils.formatDate(job.getString("scheduled_date"));
                }

                if (job.has("client") && !job.isNull("client")) {
                    JSONObject client = job.getJSONObject("client");
                    // A client object without clientId throws here and ends the save for all
                    // remaining jobs.
                    clientId = client.getString("clientId");
                }

                if (job.has("collectedBy")) {
                    collectedBy = job.getString("collectedBy");
                }

                if (job.has("etaStatus")) {
                    etaStatus = job.getString("etaStatus");
                }

                if (job.has("currentStatus")) {
                    currentStatus = job.getString("currentStatus");
                }

                if (job.has("inspectionFlag")) {
                    inspectionFlag = job.getString("inspectionFlag");
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put("jobId", jobId);
                contentValues.put("date", scheduledDate);
                contentValues.put("createdOn", createdOn);
                contentValues.put("service", jobServiceType);
                contentValues.put("description", description);
                contentValues.put("jobStatus", jobStatus);
                contentValues.put("requestedBy", requestedBy);
                contentValues.put("cost", cost);
                contentValues.put("rating", "");
                contentValues.put("name", customerName);
                contentValues.put("phoneNumber", customerPhone);
                contentValues.put("customerId", customerId);
                contentValues.put("address", address);
                contentValues.put("latLng", latLng);
                contentValues.put("collectedBy", collectedBy);
                // The raw services array is kept as JSON text so the per-service data is still
                // available after the description has been flattened.
                contentValues.put("services", jobServicesArray.toString());
                contentValues.put("clientId", clientId);
                // Rows are tagged with the logged-in user's id, which is the key onResponse and
                // onError delete by and the loader filters on.
                contentValues.put("efrId", user.getUserId());
                contentValues.put("etaStatus", etaStatus);
                contentValues.put("currentStatus", currentStatus);
                contentValues.put("inspectionFlag", inspectionFlag);
                contentValues.put("serviceTypeToolNames", serviceTypeToolNames);

                // Upsert the job into both the upcoming jobs table and the job details table
                Cursor cursor = contentResolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        contentResolver.insert(UpComingJobsContract.contentUri, contentValues);
                    } else {
                        contentResolver.update(UpComingJobsContract.contentUri, contentValues,
                                "jobId = ? ", new String[]{jobId});
                    }
                    cursor.close();
                }

                // The same values go into the job-details table with the same insert-or-update
                // rule, so the details screen can find the job by id.
                Cursor jobDetailsCursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns,
                        "jobId = ? ", new String[]{jobId}, null);
                if (jobDetailsCursor != null) {
                    if (jobDetailsCursor.getCount() == 0) {
                        contentResolver.insert(JobDetailsContract.contentUri, contentValues);
                    } else {
                        contentResolver.update(JobDetailsContract.contentUri, contentValues,
                                "jobId = ? ", new String[]{jobId});
                    }
                    jobDetailsCursor.close();
                }
            }

            // Runs once after all jobs are written so the loader re-reads the full set.
            refreshJobs();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.upcoming_jobs_fragment, container, false);
        jobsList = v.findViewById(R.id.myJobsList);
        refreshLayout = v.findViewById(R.id.swipeRefresh);
        progressBar = v.findViewById(R.id.progressBar);
        noJobsText = v.findViewById(R.id.noJobStatus);

        // The user and context must be set before initLoader, since onCreateLoader reads both.
        user = (UserDetails) getArguments().getSerializable("userDetails");
        context = getContext();
        contentResolver = getActivity().getContentResolver();
        jobs = new ArrayList<>();
        try {
            // Loader id 1 is the same id refreshJobs restarts; exceptions from the loader manager
            // are ignored here.
            getLoaderManager().initLoader(1, null, UpcomingJobsFragment.this);
        } catch (Exception e) {

        }

        // Computes a window from today to two days ahead as year-month-day strings, passed to
        // every fetch.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final String fromDate = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, 2);
        final String toDate = sdf.format(calendar.getTime());
        // The adapter starts with the empty jobs list; real rows arrive through onLoadFinished.
        adapter = new OverdueJobsAdapter(getActivity().getBaseContext(), jobs, user);
        jobsList.setAdapter(adapter);
        jobsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, JobDetails.class);
                // The client id is read from the stored row rather than the Job object; if no row
                // is found it is sent as an empty string.
                Cursor cursor = contentResolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns,
                        "jobId = ? ", new String[]{jobs.get(position).getJobId()}, null);
                String clientId = "";
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        if (cursor.moveToFirst()) {
                            clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                        }
                    }
                    cursor.close();
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("clientId", clientId);
                intent.putExtra("jobId", jobs.get(position).getJobId());
                intent.putExtra("userDetails", user);
                context.startActivity(intent);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchUpcomingJobs(user, fromDate, toDate);
                // The spinner turns only while a request is out. It is turned off by refreshJobs,
                // which runs after a saved response or on the empty-list error code, or by onError.
                refreshLayout.setRefreshing(NetworkUtils.isNetworkAvailable(getContext()));
            }
        });
        // Fetches on every view creation, so the list refreshes each time the fragment's view is
        // rebuilt.
        fetchUpcomingJobs(user, fromDate, toDate);
        return v;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Supplies the headers for this callback's requests from ApiRequester's shared basic-auth
        // set.
        return ApiRequester.getBasicAuthHeaders();
    }

    @Override
    public Loader<List<Job>> onCreateLoader(int id, Bundle args) {
        // Refetches the resolver because this can run before the field is assigned in
        // onCreateView's sequence.
        contentResolver = getActivity().getContentResolver();
        return new UpcomingJobsLoader(context, contentResolver, user.getUserId());
    }

    @Override
    public void onLoadFinished(Loader<List<Job>> loader, List<Job> data) {
        // Hands the new list to the adapter and also stores it in jobs, keeping click positions
        // aligned with what is shown.
        adapter.setJobs(data);
        jobs = data;
        if (jobs.size() == 0) {
            noJobsText.setVisibility(View.VISIBLE);
        } else {
            noJobsText.setVisibility(View.GONE);
        }
    }

    public void refreshJobs() {
        // Also clears the refresh spinner, which covers both successful saves and the handled
        // error case.
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        try {
            // Restarting loader 1 discards its previous result and reloads from the provider,
            // which is how newly saved rows reach the screen.
            getLoaderManager().restartLoader(1, null, UpcomingJobsFragment.this);
        } catch (Exception e) {

        }
    }

    @Override
    public void onLoaderReset(Loader<List<Job>> loader) {
        // Detaches the adapter so the list no longer refers to data from a reset loader.
        jobsList.setAdapter(null);
    }

    @Override
    public void onError(VolleyError error, String url) {
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        // The error message is expected to be a JSON object with a subCode field; a message that
        // is not JSON, or lacks subCode, is only logged.
        if (error != null && error.getMessage() != null) {
            try {
                JSONObject result = new JSONObject(error.getMessage());
                String faultCode = result.getString("subCode");
                // For subCode "4004" the cached upcoming rows for this user are cleared and the
                // list is reloaded, leaving it empty with the no-jobs text shown; other codes
                // leave the cached list as it was.
                if (faultCode.equals("4004")) {
                    contentResolver.delete(UpComingJobsContract.contentUri, "efrId = ? ",
                            new String[]{user.getUserId()});
                    noJobsText.setVisibility(View.VISIBLE);
                    refreshJobs();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
