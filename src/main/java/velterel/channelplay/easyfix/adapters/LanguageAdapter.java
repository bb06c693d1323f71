/*
 * Lists eight language names from string resources, with a single checked row. The checked index
 * starts from the "checkedPosition" int in the "settings" preferences and changes through
 * selectPosition, which redraws the list. getView recycles rows through a holder kept in each
 * view's tag.
 */
package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import in.easyfix.partners.R;

public class LanguageAdapter extends BaseAdapter {

    private String[] languages;
    private LayoutInflater inflater;
    /**
     * Index into languages. 0, the default when nothing is stored, checks the first entry,
     * English.
     */
    private int checkedPosition;

    @SuppressWarnings("ConstantConditions")
    public LanguageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        languages = new String[] {context.getString(R.string.english), context.getString(R.string.hindi),
                context.getString(R.string.telugu), context.getString(R.string.tamil), context.getString(R.string.bengali),
                context.getString(R.string.kannada), context.getString(R.string.marathi),  context.getString(R.string.urdu)};

        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        checkedPosition =  preferences.getInt("checkedPosition", 0);

    }

    /**
     * Changes only the in-memory index; nothing is written back to preferences here.
     */
    public void selectPosition(int position) {
        checkedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return languages.length;
    }

    @Override
    public Object getItem(int position) {
        return languages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LanguageHolder holder;

        if(convertView == null) {

            convertView = inflater.inflate(R.layout.languages_list_item, parent, false);
            holder = new LanguageHolder();
            holder.label = convertView.findViewById(R.id.language);
            convertView.setTag(holder);
        } else {

            holder = (LanguageHolder) convertView.getTag();
        }

        holder.label.setText(languages[position]);

        // Both branches set the state, since a recycled row may still be checked from another
        // position.
        if(position == checkedPosition)
            holder.label.setChecked(true);
        else
            holder.label.setChecked(false);

        return convertView;
    }

    /**
     * The cached CheckedTextView for one row, kept in the row's tag.
     */
    private class LanguageHolder {
        private CheckedTextView label;
    }
}
