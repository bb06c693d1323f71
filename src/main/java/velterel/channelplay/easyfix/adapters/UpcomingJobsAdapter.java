/*
 * Lists upcoming Job entries with customer, job id, service, booking date and time. Each row is
 * coloured green while its booking is still ahead and red from the booking moment on. Text comes
 * from NetworkUtils formatters applied to the booking time string. Rows are recycled through a
 * holder kept in the view's tag.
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

public class UpcomingJobsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Job> jobs;

    public UpcomingJobsAdapter(Context context, List<Job> jobs, UserDetails userDetails) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.jobs = jobs;
    }

    /**
     * Replaces the list by reference and redraws the view.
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

        UpcomingJobHolder holder;

        if (convertView == null) {

            // Shares upcoming_jobs_list_item with OverdueJobsAdapter, and its views are looked up
            // only on first inflation.
            convertView = inflater.inflate(R.layout.upcoming_jobs_list_item, parent, false);
            holder = new UpcomingJobHolder();
            holder.idView =  convertView.findViewById(R.id.jobId);
            holder.detailsView =  convertView.findViewById(R.id.details);
            holder.statusTimeView =  convertView.findViewById(R.id.statusTime);
            holder.layoutLinear =  convertView.findViewById(R.id.layoutLinear);
            convertView.setTag(holder);
        } else {

            holder = (UpcomingJobHolder) convertView.getTag();
        }

        // The status line reads "Booked ", then the formatted booking date, then a colon.
        String statusTime = "Booked " + NetworkUtils.formatBookingDate(jobs.get(position).getBookingTime()) + ":";
        holder.statusTimeView.setText(statusTime);

        // Customer "A" with job id "12" gives the heading "A's, Job 12".
        String idField = jobs.get(position).getCustomerName() + "'s, Job " + jobs.get(position).getJobId();
        holder.idView.setText(idField);

        // Service name, then the time of day from the same booking string.
        String detailsField = jobs.get(position).getServiceName() + ", "
                + NetworkUtils.formatTimeOfDay(jobs.get(position).getBookingTime());

        holder.detailsView.setText(detailsField);

        // checking if it is overdue or not
        long currentMillis = Calendar.getInstance().getTimeInMillis();
        // bookingTime must match yyyy-MM-dd HH:mm and is read in the device's default time zone.
        String bookingTime = jobs.get(position).getBookingTime();

        // A new formatter is built for each row and reads the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date date;

        try {
            date = dateFormat.parse(bookingTime);
            long bookingMillis = date.getTime();

            // Green only while now is strictly before the booking. At the exact booking
            // millisecond and after, the row turns red, which reverses OverdueJobsAdapter's rule
            // for a tie.
            if (currentMillis < bookingMillis) {

                // is on time
                holder.layoutLinear.setBackground(context.getResources().getDrawable(R.drawable.layout_back_list_green));
                holder.statusTimeView.setTextColor(context.getResources().getColor(R.color.color_layout_green));
            } else{

                // is overdue
                holder.layoutLinear.setBackground(context.getResources().getDrawable(R.drawable.layout_back_list_red));
                holder.statusTimeView.setTextColor(context.getResources().getColor(R.color.color_layout_red));
            }

        } catch (ParseException e) {
            // On a booking time that fails to parse, the colours stay as they were, so a recycled
            // row keeps the previous job's colours.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Cached views for one row, including the layout that carries the status background.
     */
    private class UpcomingJobHolder {

        private TextView idView;
        private TextView detailsView;
        private TextView statusTimeView;
        private LinearLayout layoutLinear;
    }
}
