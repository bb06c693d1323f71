/*
 * Backs a drawer list whose rows pair icons[i] with labels[i]. getView inflates drawer_list_item
 * on every call and fills its image and text from the two arrays.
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

public class DrawerListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Parallel to labels: row i shows icons[i], so icons must be at least labels.length long.
     */
    private int[] icons;
    private String[] labels;

    public DrawerListAdapter(Context context, int[] icons, String[] labels) {
        this.context = context;
        this.icons = icons;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // The row count follows labels only.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * All rows share id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row view is inflated each time, and the supplied convertView is not used.
        View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.drawer_list_item, null);
        ImageView imageView = view.findViewById(R.id.image_drawer);
        TextView textView = view.findViewById(R.id.text_drawer);
        imageView.setImageResource(icons[position]);
        textView.setText(labels[position]);

        return view;
    }
}
