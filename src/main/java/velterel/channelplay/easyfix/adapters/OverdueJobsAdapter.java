/*
 * Lists Job entries with customer, job id, service, booking date and time. Each row is coloured by
 * whether its booking time has passed: red once the current time is later than the booking, green
 * otherwise. The text comes from NetworkUtils formatters applied to the job's booking time string.
 * Rows are recycled through a holder kept in each view's tag.
 */
package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.easyfix.partners.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import velterel.channelplay.easyfix.model.Job;
import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class OverdueJobsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Job> jobs;

    public OverdueJobsAdapter(Context context, List<Job> jobs, UserDetails userDetails) {


        this.context = context;
        inflater = LayoutInflater.from(context);
        this.jobs = jobs;
    }

    /**
     * Swaps in a new list by reference and redraws.
     */
    public void setJobs(List<Job> jobs) {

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OverdueJobHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.upcoming_jobs_list_item, parent, false);
            holder = new OverdueJobHolder();
            holder.idView =  convertView.findViewById(R.id.jobId);
            holder.detailsView =  convertView.findViewById(R.id.details);
            holder.statusTimeView =  convertView.findViewById(R.id.statusTime);
            holder.layoutLinear =  convertView.findViewById(R.id.layoutLinear);
            convertView.setTag(holder);
        } else {

            holder = (OverdueJobHolder) convertView.getTag();
        }

        // The status line reads "Booked ", then the formatted booking date, then a colon.
        String statusTime = "Booked " + NetworkUtils.formatBookingDate(jobs.get(position).getBookingTime()) + ":";
        holder.statusTimeView.setText(statusTime);

        // For customer "A" and job id "12", the heading is "A's, Job 12".
        String idField = jobs.get(position).getCustomerName() + "'s, Job " + jobs.get(position).getJobId();
        holder.idView.setText(idField);

        // The service name is followed by the time of day taken from the same booking time string.
        String detailsField = jobs.get(position).getServiceName() + ", "
                + NetworkUtils.formatTimeOfDay(jobs.get(position).getBookingTime());

        holder.detailsView.setText(detailsField);

        long currentMillis = Calendar.getInstance().getTimeInMillis();
        String bookingTime = jobs.get(position).getBookingTime();

        // A new formatter for each row parses the booking time as yyyy-MM-dd HH:mm in the device's
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date;

        try {
            date = dateFormat.parse(bookingTime);
            long bookingMillis= date.getTime();

            // A booking at exactly the current millisecond counts as on time here. In
            // UpcomingJobsAdapter, the same tie turns the row red.
            if (currentMillis > bookingMillis) {

                // is overdue
                holder.layoutLinear.setBackground(context.getResources().getDrawable(R.drawable.layout_back_list_red));
                holder.statusTimeView.setTextColor(context.getResources().getColor(R.color.color_layout_red));
            } else{

                // is on time
                holder.layoutLinear.setBackground(context.getResources().getDrawable(R.drawable.layout_back_list_green));
                holder.statusTimeView.setTextColor(context.getResources().getColor(R.color.color_layout_green));
            }

        } catch (ParseException e) {
            // On an unparsable booking time, colours are left untouched, so a recycled row keeps
            // the colours of the job it showed before.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Cached views for one row, including the layout whose background carries the status colour.
     */
    private class OverdueJobHolder {

        private TextView idView;
        private TextView detailsView;
        private TextView statusTimeView;
        private LinearLayout layoutLinear;
    }
}
