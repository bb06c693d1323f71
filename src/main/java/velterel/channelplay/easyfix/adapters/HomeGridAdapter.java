/*
 * Drives a grid of home tiles, each pairing images[i] with labels.get(i). It shows a job-count
 * badge on the upcoming and unconfirmed tiles when the counts map holds a non-zero figure for
 * their key. Cells are recycled through convertView, so getView first hides the badge and then
 * shows it again only for a tile that qualifies.
 */
package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.easyfix.partners.R;

import java.util.List;
import java.util.Map;

public class HomeGridAdapter extends BaseAdapter {

    private Context context;
    private int[] images;
    private List<String> labels;
    /**
     * Job counts keyed by the upcoming_key and unconfirmed_key string resources. When the map is
     * null or empty, no badge is shown.
     */
    private Map<String, Integer> counts;

    public HomeGridAdapter(Context context, int[] images, List<String> labels, Map<String, Integer> counts) {

        this.context = context;
        this.images = images;
        this.labels = labels;
        this.counts = counts;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.home_fragment_listview, parent, false);
        }

        ImageView gridImage = convertView.findViewById(R.id.gridimage);
        TextView gridText = convertView.findViewById(R.id.gridtext);
        TextView jobsTextView = convertView.findViewById(R.id.textViewCount);

        // A recycled cell may still carry a badge from another tile, so the badge is hidden before
        // this tile is filled.
        if (jobsTextView.getVisibility() == View.VISIBLE) {
            jobsTextView.setVisibility(View.GONE);
        }

        gridImage.setImageResource(images[position]);
        gridText.setText(labels.get(position));

        // Tiles are matched by their label text, ignoring case, against the upcoming_jobs string.
        // A count of 3 under upcoming_key gives the badge "3 Jobs".
        if (labels.get(position).equalsIgnoreCase(context.getResources().getString(R.string.upcoming_jobs))) {

            if (counts != null && counts.size() > 0) {

                if (counts.containsKey(context.getResources().getString(R.string.upcoming_key))) {

                    // A zero count leaves the badge hidden. The stored Integer is unboxed for this
                    // comparison.
                    if (counts.get(context.getResources().getString(R.string.upcoming_key)) != 0) {

                        if (jobsTextView.getVisibility() == View.GONE) {
                            jobsTextView.setVisibility(View.VISIBLE);
                        }
                        jobsTextView.setText(String.valueOf(counts.get(context.getResources().getString(R.string.upcoming_key))) + " Jobs");
                    }
                }
            }
        }

        // The same rule applies to the unconfirmed tile, with its count read under
        // unconfirmed_key.
        if (labels.get(position).equalsIgnoreCase(context.getResources().getString(R.string.unconfirmed_jobs))) {

            if (counts != null && counts.size() > 0) {

                if (counts.containsKey(context.getResources().getString(R.string.unconfirmed_key))) {

                    if (counts.get(context.getResources().getString(R.string.unconfirmed_key)) != 0) {

                        if (jobsTextView.getVisibility() == View.GONE) {
                            jobsTextView.setVisibility(View.VISIBLE);
                        }
                        jobsTextView.setText(String.valueOf(counts.get(context.getResources().getString(R.string.unconfirmed_key))) + " Jobs");
                    }
                }
            }
        }

        return convertView;
    }
}
