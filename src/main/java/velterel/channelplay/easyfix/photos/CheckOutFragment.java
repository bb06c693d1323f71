/*
 * Builds the checkout screen for one job. It reads the job row from the job-details content
 * provider, lists its services through JobCostAdapter, and shows a running amount to collect in
 * amountMessageView. Three paths share and change the amount field: the initial service total, the
 * material-charge TextWatcher, and onCostChanged, which the adapter calls when a service cost is
 * edited. On checkout, hasInvalidCostEntries gates the click. The fields are then put into a JSON
 * payload and passed, with the amount, to CheckOutPicturesFragment, which replaces this fragment
 * on the back stack.
 */
package velterel.channelplay.easyfix.photos;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.adapters.JobCostAdapter;
import velterel.channelplay.easyfix.contracts.JobDetailsContract;
import velterel.channelplay.easyfix.model.UserDetails;

public class CheckOutFragment extends Fragment implements JobCostAdapter.CostChangeListener {

    private UserDetails userDetails;
    private String jobId;
    private String clientId;
    private EditText materialChargeInput;
    private Button checkOutButton;
    private RecyclerView jobCostList;
    private ContentResolver contentResolver;
    private TextView messageView;
    private TextView amountMessageView;
    /**
     * Copied from the job row. "1" makes service amounts count towards the total and shows the job
     * as unpaid, "2" shows it as already paid, and any other value clears the message. It stays ""
     * when no job row is found.
     */
    private String collectedBy = "";
    /**
     * Running total to collect: the service total, plus the material charge, plus edited service
     * costs. It is handed to CheckOutPicturesFragment on checkout.
     */
    int amount = 0;
    /**
     * Carried across recreation through onSaveInstanceState and onViewStateRestored under the
     * "ImageUri" key.
     */
    private Uri imageUri;
    /**
     * Services of the job in reverse order of the stored array. It stays null when no job row was
     * found, and is passed to the adapter as is.
     */
    private JSONArray services;
    /**
     * Sum of service_amount over all services, counted only when collectedBy is "1", otherwise 0.
     * onCostChanged restarts from this base.
     */
    private int serviceTotal = 0;


    /**
     * Passes the payload as a string under "jsonObject", together with the job ids and amount. It
     * swaps the next fragment into this fragment's own container (getId()), and the back-stack
     * entry makes Back return here.
     */
    private void showCheckOutPictures(JSONObject checkoutData) {
        Fragment f = new CheckOutPicturesFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails", userDetails);
        args.putString("jobId", jobId);
        args.putString("clientId", clientId);
        args.putInt("amount", amount);
        args.putString("jsonObject", checkoutData.toString());
        f.setArguments(args);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(getId(), f);
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * clientId is not passed in; onCreateView reads it from the job row.
     */
    public static CheckOutFragment newInstance(UserDetails userDetails, String jobId) {
        CheckOutFragment f = new CheckOutFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails", userDetails);
        args.putString("jobId", jobId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.check_out, container, false);
        // Installs an empty VM policy for the whole process, replacing any VM checks set earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        messageView = v.findViewById(R.id.message);
        amountMessageView = v.findViewById(R.id.messageAmount);
        materialChargeInput = v.findViewById(R.id.materialCharge);
        checkOutButton = v.findViewById(R.id.checkOut);
        jobCostList = v.findViewById(R.id.jobCostList);
        jobCostList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        jobCostList.setHasFixedSize(true);

        jobId = getArguments().getString("jobId");
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        contentResolver = getActivity().getContentResolver();

        // Looks up the job by id; only the first matching row is read.
        Cursor cursor = contentResolver.query(JobDetailsContract.contentUri, JobDetailsContract.projectionColumns, "jobId = ? ", new String[]{jobId}, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // services and serviceTotal start afresh with each view, and only when the job row
                // exists.
                services = new JSONArray();
                serviceTotal = 0;
                collectedBy = cursor.getString(cursor.getColumnIndex("collectedBy"));
                clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                String strServices = cursor.getString(cursor.getColumnIndex("services"));
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(strServices);
                    // Walks the stored array from the end, so stored services [A, B, C] become [C,
                    // B, A] in services and in the list.
                    for(int i = jsonArray.length(); i > 0; i--) {
                        JSONObject service = jsonArray.getJSONObject(i -1);
                        if(collectedBy.equals("1")) {
                            serviceTotal += service.getInt("service_amount");
                        }
                        services.put(service);
                    }
                    // Reached only when every entry parses. If parsing fails, amount keeps its
                    // earlier value, and services keeps the entries read before the failure.
                    amount = serviceTotal;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switch (collectedBy) {
                    case "2":
                        messageView.setText(R.string.jobAlreadyPaid);
                        messageView.setTextColor(Color.parseColor("#FF3E8932"));
                        break;
                    case "1":
                        messageView.setText(R.string.jobNotPaid);
                        messageView.setTextColor(Color.RED);
                        break;
                    default:
                        messageView.setText("");
                        break;
                }
            }
            cursor.close();
        }

        // The adapter gets this fragment as its CostChangeListener, so edits in a row call back
        // into onCostChanged.
        jobCostList.setAdapter(new JobCostAdapter(services, this, collectedBy));

        // The collectMsg text holds "xxx", which is replaced by the amount; for example, services
        // of 300 and 200 with collectedBy "1" show 500.
        amountMessageView.setText(getString(R.string.collectMsg).replace("xxx", String.valueOf(amount)));

        // The old material charge is taken out of the total before the edit and the new one added after it.
        materialChargeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                String value = s.toString();
                if(!value.equals("")) {
                    try{
                        // Takes off the old text before the edit. Changing 50 to 75 subtracts 50
                        // here and adds 75 in afterTextChanged, a net +25. Text that does not
                        // parse is neither subtracted nor added; it only raises a toast.
                        amount = amount - Integer.parseInt(value);
                    }catch (Exception e){
                        Toast.makeText(getContext(), "Please Enter the Correct Amount", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if(!value.equals("")) {
                    try{
                        amount = amount + Integer.parseInt(value);
                    }catch (Exception e){
                        Toast.makeText(getContext(), "Please Enter the Correct Amount", Toast.LENGTH_SHORT).show();
                    }
                }
                amountMessageView.setText(getString(R.string.collectMsg).replace("xxx", String.valueOf(amount)));
            }
        });

        checkOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payload is built only when the material charge and every enabled, attached
                // cost field are non-empty.
                if (!hasInvalidCostEntries()) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", jobId).put("action", "checkout").put("collectedBy", collectedBy);
                        // Text that does not parse becomes 0 through parseAmount.
                        json.put("materialCharge", parseAmount(materialChargeInput.getText().toString()));

                        JSONArray serviceArray = new JSONArray();
                        for(int i = 0; i < services.length(); i++) {
                            JSONObject jsonService = services.getJSONObject(i);
                            JSONObject service;
                            // Service i is read from its own attached row. A service with no attached
                            // row keeps what was typed in it (see JobCostAdapter), else its stored amount.
                            RecyclerView.ViewHolder row = jobCostList == null ? null : jobCostList.findViewHolderForAdapterPosition(i);
                            if(row != null && row.itemView.findViewById(R.id.jobCost) != null){
                                EditText fieldJobCost = row.itemView.findViewById(R.id.jobCost);
                                service = new JSONObject().put("service_id", jsonService.getInt("service_id"))
                                        .put("service_amount", parseAmount(fieldJobCost.getText().toString()));
                            } else {
                                service = new JSONObject().put("service_id", jsonService.getInt("service_id"))
                                        .put("service_amount", jsonService.has("typedCost") ? parseAmount(jsonService.getString("typedCost")) : jsonService.getInt("service_amount"));
                            }
                            serviceArray.put(service);
                        }
                        // Resulting shape: id, action "checkout", collectedBy, materialCharge, and
                        // service_type.services as a list of {service_id, service_amount}.
                        JSONObject serviceType = new JSONObject().put("services", serviceArray);
                        json.put("service_type", serviceType);
                        // A JSONException anywhere above skips this call; the exception is only
                        // printed.
                        showCheckOutPictures(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Invalid cost entries!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key is written only when an image URI is set, so restore checks containsKey before
        // parsing.
        if(imageUri != null) {
            outState.putString("ImageUri", imageUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if(savedInstanceState != null && savedInstanceState.containsKey("ImageUri")) {
            imageUri = Uri.parse(savedInstanceState.getString("ImageUri"));
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCostChanged() {
        // Recomputes from scratch instead of adjusting. It starts from serviceTotal, adds the
        // material charge, and when collectedBy is "1" adds each enabled, non-empty jobCost field
        // among the rows attached to the list. For example, a serviceTotal of 500, a material
        // charge of 50 and one enabled row holding 120 give 670.
        amount = serviceTotal;
        if(!materialChargeInput.getText().toString().equals("")) {
            amount += parseAmount(materialChargeInput.getText().toString());
        }
        if(collectedBy.equals("1")) {
            for(int i = 0; i < jobCostList.getChildCount(); i++) {
                // Every attached row is expected to contain a jobCost view.
                EditText fieldJobCost = jobCostList.getChildAt(i).findViewById(R.id.jobCost);
                if(fieldJobCost.isEnabled() && !fieldJobCost.getText().toString().equals("")) {
                    amount += parseAmount(fieldJobCost.getText().toString());
                }
            }
        }
        amountMessageView.setText(getString(R.string.collectMsg).replace("xxx", String.valueOf(amount)));
    }

    /**
     * Returns true when the material charge is empty or any enabled jobCost field in an attached
     * row is empty. Disabled fields are skipped. Non-numeric text is not flagged here; it later
     * becomes 0 in parseAmount.
     */
    public boolean hasInvalidCostEntries() {
        boolean result = false;
        if (materialChargeInput.getText().toString().equals("")) {
            result = true;
        }
        for (int i = 0; i < jobCostList.getChildCount(); i++) {
            EditText fieldJobCost = jobCostList.getChildAt(i).findViewById(R.id.jobCost);
            if (fieldJobCost.isEnabled() && fieldJobCost.getText().toString().equals("")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns 0 for "", for "xxx", or for any text Integer.parseInt rejects, such as "12.5" or a
     * value beyond int range; "75" gives 75.
     */
    public int parseAmount(String value) {
        int result = 0;
        if(!value.equals("") && !value.equals("xxx")) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) { }
        }
        return result;
    }
}
