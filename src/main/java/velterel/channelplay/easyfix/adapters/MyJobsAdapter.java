/*
 * Adapts a list of ApiCredentials jobs to a list view. Each row shows the job id and the date
 * formatted by NetworkUtils.formatDateTime. setJobs swaps the list and asks the view to redraw,
 * and getView reuses rows through a holder stored in each view's tag.
 */
package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.easyfix.partners.R;

import java.util.List;

import velterel.channelplay.easyfix.model.ApiCredentials;
import velterel.channelplay.easyfix.utils.NetworkUtils;

/**
 * Lists jobs held as ApiCredentials: the job id is shown with its date and
 * time. jobs must be non-null because getCount reads its size.
 */
public class MyJobsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ApiCredentials> jobs;

    public MyJobsAdapter(Context context, List<ApiCredentials> jobs) {

        inflater = LayoutInflater.from(context);
        this.jobs = jobs;
    }

    /**
     * The new list is held by reference, not copied, and notifyDataSetChanged makes the view read
     * it again.
     */
    public void setJobs(List<ApiCredentials> jobs) {

        this.jobs = jobs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jobs.size();
    }

    @Override
    public Object getItem(int position) {
        return jobs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyJobsHolder holder;

        // Views are looked up only when a row is first inflated. Recycled rows get their holder
        // back from the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.my_jobs_list_item, parent, false);
            holder = new MyJobsHolder();
            holder.jobIdView = convertView.findViewById(R.id.jobId);
            holder.dateTimeView = convertView.findViewById(R.id.dateTime);
            convertView.setTag(holder);
        } else {

            holder = (MyJobsHolder) convertView.getTag();
        }

        holder.jobIdView.setText(jobs.get(position).getJobId());

        // The date goes through NetworkUtils.formatDateTime before display. The job id above is
        // shown as given.
        String time = NetworkUtils.formatDateTime(jobs.get(position).getDate());
        holder.dateTimeView.setText(time);

        return convertView;
    }

    private class MyJobsHolder {

        private TextView jobIdView;
        private TextView dateTimeView;
    }
}
