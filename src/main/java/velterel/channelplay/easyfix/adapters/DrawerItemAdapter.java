/*
 * Fills a drawer list with one row per label, each row showing the icon and label found at the
 * same index of two parallel arrays. getView inflates drawer_list_item anew for every row and sets
 * its image and text from those arrays.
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

public class DrawerItemAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read at each label's index, so it needs at least as many entries as labels.
     */
    private int[] icons;
    private String[] labels;

    public DrawerItemAdapter(Context context, int[] icons, String[] labels) {
        this.context = context;
        this.icons = icons;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // The row count comes from labels alone.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Every row reports id 0, and getItem above returns the position itself rather than a label.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // convertView is overwritten, so recycled rows are never reused and each call builds a new
        // view with no parent.
        convertView = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView imageView = convertView.findViewById(R.id.image_drawer);
        TextView textView = convertView.findViewById(R.id.text_drawer);

        imageView.setImageResource(icons[position]);
        textView.setText(labels[position]);

        return convertView;
    }
}
