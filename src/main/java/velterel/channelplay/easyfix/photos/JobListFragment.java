/*
 * Shows one list of jobs for a user and opens the job detail screen when a row is tapped. The user
 * details are stored in the fragment arguments by newInstance, read back in onCreate, and
 * forwarded to the detail screen. A parent pushes rows in through setJobs, which can run before or
 * after the view exists. The list field and the empty-state label are kept in step in either
 * order, and onCreateView hands whatever list is current to the adapter.
 */
package velterel.channelplay.easyfix.photos;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.JobDetails;
import velterel.channelplay.easyfix.adapters.MyJobsAdapter;
import velterel.channelplay.easyfix.model.ApiCredentials;
import velterel.channelplay.easyfix.model.UserDetails;

public class JobListFragment extends Fragment {

    private UserDetails userDetails ;
    /**
     * Starts as an empty list rather than null, so the adapter built in onCreateView and the size
     * checks work before setJobs is ever called.
     */
    private List<ApiCredentials> jobs = new ArrayList<>();
    private MyJobsAdapter jobsAdapter;
    private TextView emptyView;

    public static JobListFragment newInstance(UserDetails userDetails) {
        JobListFragment fragment = new JobListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("userDetails",userDetails);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listView = inflater.inflate(R.layout.list_view_fragment,container,false);
        ListView jobsList = listView.findViewById(R.id.listFragment);
        // Held in a field because setJobs and onResume toggle it; it stays null until the view is
        // built, hence their null checks.
        emptyView = listView.findViewById(R.id.noJobStatus);
        jobsAdapter = new MyJobsAdapter(getActivity().getBaseContext(),jobs);
        jobsList.setAdapter(jobsAdapter);
        jobsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity().getBaseContext(), JobDetails.class);
                // getJobId is sent as the jobId extra and getClientId as the clientId extra. This
                // matches how the rows are stored.
                intent.putExtra("jobId",jobs.get(i).getJobId());
                intent.putExtra("clientId",jobs.get(i).getClientId());
                intent.putExtra("userDetails",userDetails);
                startActivity(intent);
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        // Re-evaluates the empty label on return, since setJobs may have run while the view did
        // not exist.
        if (jobs.size() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    public void setJobs(List<ApiCredentials> jobs) {
        // Replaces the reference instead of copying into it, so an adapter that already exists
        // only sees the new rows through its setJobs call below; before onCreateView the adapter
        // is null, and the view picks this list up when it is built.
        this.jobs = jobs;
        if (jobs.size() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
        if (jobsAdapter != null) {
            jobsAdapter.setJobs(this.jobs);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Set here so every later row tap has the user to pass on.
            userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        }
    }
}
