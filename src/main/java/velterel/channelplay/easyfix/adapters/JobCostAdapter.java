package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.graphics.Color;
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
 * when chargeMode is "1".
 */
public class JobCostAdapter extends RecyclerView.Adapter<JobCostAdapter.JobCostHolder> {

    private CostChangeListener listener;
    private JSONArray services;
    private String chargeMode;

    public JobCostAdapter(JSONArray services, CostChangeListener listener, String chargeMode) {

        this.services = services;
        this.listener = listener;
        this.chargeMode = chargeMode;
    }

    @Override
    public void onBindViewHolder(JobCostHolder holder, final int position) {

        try {

            JSONObject service = services.getJSONObject(position);
            String name = service.getString("service_name");
            // A missing "job_charge_type" counts as 0, which makes the row editable.
            int chargeType = 0;

            if (service.has("job_charge_type"))
                chargeType = service.getInt("job_charge_type");

            holder.serviceName.setText(name);

            // Mode "1" shows the stored amount on every row. Any other mode masks fixed-charge
            // rows as "xxx" and leaves the text of type-0 rows as it was.
            if (chargeMode.equals("1")) {
                holder.costField.setText(service.getString("service_amount"));
            } else {

                if (chargeType != 0)
                    holder.costField.setText("xxx");

            }


            // Rows with a non-zero charge type are greyed and read-only. Only type-0 rows accept
            // input.
            if (chargeType != 0) {

                holder.costField.setBackgroundColor(Color.parseColor("#c6c4c4"));
                holder.costField.setEnabled(false);
            } else {

                holder.costField.setEnabled(true);
            }


            // A watcher is attached on every bind. It reports each change without a position or
            // value.
            holder.costField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    listener.onCostChanged();
                }
            });

        } catch (JSONException e) {
            // A JSON error leaves the row partly bound, with only what was set before the failing
            // key.
            e.printStackTrace();
        }
    }

    @Override
    public JobCostHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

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

        public JobCostHolder(View itemView) {

            super(itemView);

            serviceName = itemView.findViewById(R.id.seriveName);
            costField = itemView.findViewById(R.id.jobCost);
        }
    }

    /**
     * Fired after any cost field's text changes.
     */
    public interface CostChangeListener {
        void onCostChanged();
    }
}
