/*
 * Shows a technician's unconfirmed jobs by fetching them from the jobs endpoint, caching them in
 * content-provider tables and listing what a loader reads back. onCreateView takes the UserDetails
 * that newInstance put in the arguments, starts a fetch and starts loader 12. onResponse clears
 * this user's cached rows and passes the array to storeJobs, which upserts each job by jobId and
 * then calls reloadJobs to restart the loader. onLoadFinished hands the loaded list to both the
 * adapter and the jobs field. Swipe-to-refresh repeats the fetch, and tapping a row opens
 * JobDetails.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.easyfix.partners.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.JobDetails;
import velterel.channelplay.easyfix.adapters.UpcomingJobsAdapter;
import velterel.channelplay.easyfix.util.ApiRequester;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.loader.UnconfirmedJobsLoader;
import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.utils.NetworkUtils;

/**
 * Receives network results through the ApiCallback methods (onResponse, onError, getHeaders) and
 * local table reads through the loader callbacks.
 */
public class UnconfirmedJobsFragment extends Fragment implements ApiRequester.ApiCallback, LoaderCallbacks<List<Job>> {

    private ListView jobsList;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout progressBar;
    private UserDetails userDetails;
    /**
     * Starts as an empty list shared with the adapter; onLoadFinished replaces it with each loaded
     * result, and the click handler indexes into it.
     */
    private List<Job> jobs;
    private UpcomingJobsAdapter adapter;
    private Context context;
    private TextView noJobStatusView;
    /**
     * Set in onCreateView before the first fetch and set again in onCreateLoader. storeJobs,
     * onResponse, onError and the click handler all read from or write to the cached tables
     * through it.
     */
    private ContentResolver contentResolver;


    /**
     * Shows the progress bar, which onResponse or onError hides later, and sends the user id with
     * status "unconfirmed". The result comes back through the listener registered here.
     */
    private void fetchJobs(UserDetails userDetails) {
        progressBar.setVisibility(View.VISIBLE);
        ApiRequester apiRequester = new ApiRequester();
        JSONObject params = new JSONObject();
        try {
            // If put throws, the error is printed and the request is still sent with whatever
            // fields were already set.
            params.put("id", userDetails.getUserId()).put("status", "unconfirmed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequester.setListener(this);
        // This URL must match the string that onResponse compares against, or the response is
        // never stored.
        apiRequester.requestJsonArray(getContext(), Request.Method.GET, "https://core.jobs-platform.example/v1/technicians/jobs", params);
    }



    /**
     * onCreateView reads the user back under the same "userDetails" key. A fragment created
     * without these arguments has null arguments, so onCreateView would throw.
     */
    public static UnconfirmedJobsFragment newInstance(UserDetails userDetails) {
        UnconfirmedJobsFragment fragment = new UnconfirmedJobsFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails",userDetails);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each array element becomes one ContentValues row that is upserted by jobId into both the
     * unconfirmed table and the job-details table. A reload runs whether the loop finishes or
     * stops on a JSON error.
     */
    private void storeJobs(JSONArray jsonArray) {
        try{
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject job = jsonArray.getJSONObject(i);
                // An empty default makes every later serviceType.has check return false, so
                // service, tool names and services all stay empty.
                JSONObject serviceType = new JSONObject();
                if(job.has("service_type")) {
                    serviceType = job.getJSONObject("service_type");
                }

                // status, id, client.clientId, collectedBy, etaStatus and currentStatus must be
                // present. A missing one throws and ends the whole loop. Jobs stored before it
                // stay stored, and the catch below reloads them.
                String status = job.getString("status");
                String jobId = job.getString("id");
                String clientId = job.getJSONObject("client").getString("clientId");

                String createdOn = "";
                if(job.has("created_date")) {
                    createdOn = NetworkUtils.formatDate(job.getString("created_date"));
                }
                String service = "";
                if(serviceType.has("service_type_name")) {
                    service = serviceType.getString("service_type_name");
                }
                String serviceTypeToolNames = "";
                if(serviceType.has("serviceTypeToolNames")) {
                    serviceTypeToolNames = serviceType.getString("serviceTypeToolNames");
                }
                String description = "";
                // This default cost is kept whenever the description ends up containing the
                // variable-repair label.
                String cost = "0 Rs. (Variable)";

                JSONArray services = new JSONArray();
                if(serviceType.has("services")) {
                    services = serviceType.getJSONArray("services");
                }

                // Sums service_amount over the services whose charge type is not 0. getInt throws
                // if such a service has no service_amount, ending the loop like a missing required
                // field.
                int amount = 0;
                for(int k=0; k<services.length(); k++) {
                    JSONObject serviceObject = services.getJSONObject(k);
                    // A missing job_charge_type counts as 0, which is the variable case.
                    int jobChargeType = 0;
                    if(serviceObject.has("job_charge_type")) {
                        jobChargeType = serviceObject.getInt("job_charge_type");
                    }
                    if(jobChargeType == 0) {
                        // The contains check adds the variable label at most once. For example,
                        // services [type 0, type 1 "AC Clean" 300, type 0] give "Service Variable
                        // Repair, AC Clean", amount 300 and cost "0 Rs. (Variable)".
                        if(!description.contains("Service Variable Repair")) {
                            if(description.equals("")) {
                                description = "Service Variable Repair";
                            }
                            else {
                                description = description + "," + "Service Variable Repair";
                            }
                        }
                    }
                    else {
                        amount = amount + serviceObject.getInt("service_amount");
                        if(serviceObject.has("service_name")) {
                            if(description.equals("")) {
                                description = serviceObject.getString("service_name");
                            }
                            else {
                                description = description + ", " + serviceObject.getString("service_name");
                            }
                        }
                    }
                }
                // With only fixed services, such as "A" 200 and "B" 150, description is "A, B" and
                // cost is "350 Rs.".
                if(!description.contains("Service Variable Repair")) {
                    cost = amount + " Rs.";
                }


                String requestedBy = "";
                if(job.has("requested_date")) {
                    requestedBy = NetworkUtils.formatDate(job.getString("requested_date"));
                }
                String name = "";
                String phoneNumber = "";
                String customerId = "";
                // has() is true for an explicit JSON null, so the isNull check is what skips a
                // null customer. The same holds for address below.
                if(job.has("customer")  && !job.isNull("customer")) {
                    JSONObject customer = job.getJSONObject("customer");
                    if(customer.has("mobile")) {
                        phoneNumber = customer.getString("mobile");
                    }
                    if(customer.has("name")) {
                        name = customer.getString("name");
                    }
                    if(customer.has("id")) {
                        customerId = customer.getString("id");
                    }
                }
                String address = "";
                String latLng = "";
                if(job.has("address")  && !job.isNull("address")) {
                    JSONObject addressObj = job.getJSONObject("address");
                    // The building prefix is added only when it is non-empty, so the result is
                    // either "building, address" or just the address.
                    if(addressObj.has("building") && !addressObj.getString("building").isEmpty()) {
                        address = addressObj.getString("building") + ", ";
                    }
                    if(addressObj.has("address")) {
                        address = address + addressObj.getString("address");
                    }
                    if (addressObj.has("gps")) {
                        latLng = addressObj.getString("gps");
                    }
                }

                String date = "";
                if(job.has("scheduled_date")) {
                    date = NetworkUtils.formatDate(job.getString("scheduled_date"));
                }

                String collectedBy = job.getString("collectedBy");
                String etaStatus = job.getString("etaStatus");
                String currentStatus = job.getString("currentStatus");
                String inspectionFlag = "NO";
                if(job.has("inspectionFlag")) {
                 inspectionFlag = job.getString("inspectionFlag");
                }

                // The same values go into both tables. efrId ties each row to this user, which is
                // the key onResponse and onError delete by.
                ContentValues contentValues = new ContentValues();
                contentValues.put("jobId", jobId);
                contentValues.put("date", date);
                contentValues.put("createdOn", createdOn);
                contentValues.put("service", service);
                contentValues.put("description", description);
                contentValues.put("jobStatus", status);
                contentValues.put("requestedBy", requestedBy);
                contentValues.put("cost", cost);
                contentValues.put("rating", "");
                contentValues.put("name", name);
                contentValues.put("phoneNumber", phoneNumber);
                contentValues.put("customerId", customerId);
                contentValues.put("address", address);
                contentValues.put("latLng", latLng);
                contentValues.put("collectedBy", collectedBy);
                contentValues.put("services", services.toString());
                contentValues.put("clientId", clientId);
                contentValues.put("efrId", userDetails.getUserId());
                contentValues.put("etaStatus", etaStatus);
                contentValues.put("currentStatus", currentStatus);
                contentValues.put("inspectionFlag", inspectionFlag);
                contentValues.put("serviceTypeToolNames", serviceTypeToolNames);

                // Checks for an existing row to choose between insert and update. If the provider
                // returns a null cursor, the job is written to neither path of this table.
                Cursor cursor = this.contentResolver.query(UnconfirmedContract.contentUri,
                        UnconfirmedContract.projectionColumns,
                        "jobId = ? ",
                        new String[] {jobId},
                        null);
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        this.contentResolver.insert(UnconfirmedContract.contentUri, contentValues);
                    } else {
                        this.contentResolver.update(UnconfirmedContract.contentUri, contentValues, "jobId = ? ",
                                new String[] {jobId});
                    }
                    cursor.close();
                }


                // onResponse does not clear this table, so job-detail rows from earlier fetches
                // stay until they are updated.
                Cursor jobDetailsCursor = this.contentResolver.query(JobDetailsContract.contentUri,
                        JobDetailsContract.projectionColumns,
                        "jobId = ? ",
                        new String[] {jobId},
                        null);
                if (jobDetailsCursor != null) {
                    if (jobDetailsCursor.getCount() == 0) {
                        this.contentResolver.insert(JobDetailsContract.contentUri, contentValues);
                    } else {
                        this.contentResolver.update(
                                JobDetailsContract.contentUri,
                                contentValues,
                                "jobId = ? ",
                                new String[] {jobId});
                    }
                    jobDetailsCursor.close();
                }
            }
            // The loader re-queries the table, and onLoadFinished then refreshes the list.
            reloadJobs();
        }
        catch (JSONException e) {
            e.printStackTrace();
            reloadJobs();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_unconfirmed_jobs, container, false);

        jobsList = rootView.findViewById(R.id.myJobsList);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        progressBar = rootView.findViewById(R.id.progressBar);
        noJobStatusView = rootView.findViewById(R.id.noJobStatus);

        // This must be read before fetchJobs and onCreateLoader run, because both use the user id.
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        context = getContext();
        // Both the content resolver and context are set before the fetch, because the asynchronous
        // callbacks write through them.
        contentResolver = getActivity().getContentResolver();
        jobs = new ArrayList<Job>();

        fetchJobs(userDetails);

        try {
            // The same id 12 is passed again in reloadJobs. onCreateLoader builds the same loader whatever id
            // it receives.
            getLoaderManager().initLoader(12, null, this);

        } catch (Exception e) {
        }

        // The adapter starts with the empty jobs list. Loaded rows arrive later through
        // onLoadFinished.
        adapter = new UpcomingJobsAdapter(getActivity().getBaseContext(), jobs, userDetails);
        jobsList.setAdapter(adapter);

        jobsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, JobDetails.class);
                // The clientId is read from the cached row, not from the Job object. If no row
                // matches, the extra is an empty string.
                Cursor cursor = contentResolver.query(UnconfirmedContract.contentUri, UnconfirmedContract.projectionColumns, "jobId = ? ", new String[]{jobs.get(position).getJobId()}, null);
                String clientId = "";
                if (cursor != null) {
                    if (cursor.getCount() != 0) {
                        if(cursor.moveToFirst()){
                            clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                        }
                    }
                    cursor.close();
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("clientId", clientId);
                // position indexes jobs, which onLoadFinished replaces with the list the adapter shows. This
                // keeps taps aligned with the visible rows.
                intent.putExtra("jobId", jobs.get(position).getJobId());
                intent.putExtra("userDetails", userDetails);
                context.startActivity(intent);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchJobs(userDetails);
                // The spinner is turned off again by reloadJobs or onError, whichever path the
                // response takes.
                swipeRefresh.setRefreshing(true);
            }
        });
        return rootView;
    }

    @Override
    public Map<String, String> getHeaders() {
        return ApiRequester.getBasicAuthHeaders();
    }

    @Override
    public void onLoadFinished(Loader<List<Job>> loader, List<Job> data) {
        // Passes the same list instance to the adapter and to the field, so click positions match
        // what the adapter shows. The empty-state view toggles on the list size.
        adapter.setJobs(data);
        this.jobs = data;
        if(data.size() == 0) {
            noJobStatusView.setVisibility(View.VISIBLE);
        }
        else {
            noJobStatusView.setVisibility(View.GONE);
        }
    }


    /**
     * Notifies the adapter about the current list and stops the refresh spinner. It then restarts
     * loader 12, which throws away the old loader and builds a new one through onCreateLoader to
     * re-query the table. Any exception from the loader manager is ignored, so this method never
     * throws.
     */
    public  void reloadJobs() {
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        try {
            getLoaderManager().restartLoader(12, null, this);

        } catch (Exception e) {
        }
    }

    /**
     * Both spinners are always hidden. The error message is parsed as JSON, and only subCode 4004
     * clears this user's cached rows and shows the empty state. Other subCodes change nothing
     * else. A missing subCode or a non-JSON message reloads the list, and a null message does
     * nothing further.
     */
    @Override
    public void onError(VolleyError error, String url) {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if(error != null && error.getMessage() != null) {
            try {
                String subCode = new JSONObject(error.getMessage()).getString("subCode");
                if(subCode != null && subCode.equals("4004")) {
                    contentResolver.delete(UnconfirmedContract.contentUri,"efrId = ? ",new String[] {userDetails.getUserId()});
                    noJobStatusView.setVisibility(View.VISIBLE);
                    reloadJobs();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                reloadJobs();
            }
        }
    }

    @Override
    public Loader<List<Job>> onCreateLoader(int id, Bundle args) {
        // Fetches the resolver from the activity again, so each restart builds a loader over this
        // user's id with the current resolver.
        contentResolver = getActivity().getContentResolver();
        return new UnconfirmedJobsLoader(context, contentResolver, userDetails.getUserId());
    }

    @Override
    public void onLoaderReset(Loader<List<Job>> loader) {
        // Detaches the adapter from the list. Only onCreateView attaches an adapter again.
        jobsList.setAdapter(null);
    }

    /**
     * Deletes this user's unconfirmed rows before storing the fresh array, so jobs that are no
     * longer returned disappear from the list. For any URL other than the jobs endpoint, the rows
     * are still deleted but nothing is stored or reloaded.
     */
    @Override
    public void onResponse(String response, String url) {
        JSONArray responseArray;
        try {
            contentResolver.delete(UnconfirmedContract.contentUri, "efrId = ? ", new String[]{userDetails.getUserId()});
            // Rows for this user are deleted before the body is parsed. If parsing fails, the
            // table stays empty for this user until the next successful fetch, and the list
            // reloads to show that.
            noJobStatusView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            responseArray = new JSONArray(response);
            if (url.equals("https://core.jobs-platform.example/v1/technicians/jobs")) {
                storeJobs(responseArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            reloadJobs();
        }
    }
}
