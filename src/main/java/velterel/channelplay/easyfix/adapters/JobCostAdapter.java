package velterel.channelplay.easyfix.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.easyfix.partners.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cost row per entry in services. Each entry needs "service_name", and also "service_amount"
 * when collectedBy is "1".
 */
public class JobCostAdapter extends RecyclerView.Adapter<JobCostAdapter.JobCostHolder> {

    private CostChangeListener listener;
    private JSONArray services;
    private String collectedBy;

    public JobCostAdapter(JSONArray services, CostChangeListener listener, String collectedBy) {

        this.services = services;
        this.listener = listener;
        this.collectedBy = collectedBy;
    }

    @Override
    public void onBindViewHolder(JobCostHolder holder, final int position) {

        try {

            final JSONObject service = services.getJSONObject(position);
            String name = service.getString("service_name");
            // A missing "job_charge_type" counts as 0, which makes the row editable.
            int chargeType = 0;

            if (service.has("job_charge_type"))
                chargeType = service.getInt("job_charge_type");

            holder.serviceName.setText(name);
            // The watcher of the row this view showed before goes first, so that it neither takes
            // this row's text nor stays on the field.
            holder.costField.removeTextChangedListener(holder.costWatcher);

            // collectedBy "1" shows the stored amount on every row. Any other value masks fixed-charge
            // rows as "xxx". A row typed in shows what was typed, kept in its service as "typedCost".
            if (collectedBy.equals("1")) {
                holder.costField.setText(service.optString("typedCost", service.getString("service_amount")));
            } else {

                if (chargeType != 0)
                    holder.costField.setText("xxx");
                else
                    holder.costField.setText(service.optString("typedCost"));

            }


            // Rows with a non-zero charge type are greyed and read-only. Only type-0 rows accept
            // input.
            if (chargeType != 0) {

                holder.costField.setBackgroundColor(Color.parseColor("#c6c4c4"));
                holder.costField.setEnabled(false);
            } else {

                holder.costField.setBackground(holder.fieldBackground);
                holder.costField.setEnabled(true);
            }


            // One watcher a bind, in place of the last one. It keeps each typed change in the
            // row's service and reports it.
            holder.costWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        service.put("typedCost", s.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onCostChanged();
                }
            };
            holder.costField.addTextChangedListener(holder.costWatcher);

        } catch (JSONException e) {
            // A JSON error leaves the row partly bound, with only what was set before the failing
            // key.
            e.printStackTrace();
        }
    }

    @Override
    public JobCostHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.job_cost_list_item, parent, false);
        return new JobCostHolder(view);
    }

    @Override
    public int getItemCount() {
        return services.length();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class JobCostHolder extends RecyclerView.ViewHolder {

        private TextView serviceName;
        private EditText costField;
        private Drawable fieldBackground;
        private TextWatcher costWatcher;

        public JobCostHolder(View itemView) {

            super(itemView);

            serviceName = itemView.findViewById(R.id.seriveName);
            costField = itemView.findViewById(R.id.jobCost);
            fieldBackground = costField.getBackground();
        }
    }

    /**
     * Fired after any cost field's text changes.
     */
    public interface CostChangeListener {
        void onCostChanged();
    }
}
