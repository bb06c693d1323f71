/*
 * Three-step password recovery driven by one text field and one button. First an OTP is requested
 * for a mobile number, then the OTP is validated, then a new password is sent. The button's label
 * is the state: onCreate's click handler compares it with string resources to pick requestOtp,
 * verifyOtp or resetPassword. Each successful reply relabels the button and repurposes the field
 * for the next step. The mobile number captured in the first step is kept in a field for the later
 * requests, and a successful reset clears stored credentials and returns to login.
 */
package velterel.channelplay.easyfix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.easyfix.partners.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.util.ApiRequester;

public class ForgotPassword extends AppCompatActivity {

    /**
     * Set by requestOtp from the input field even when the number is then rejected; verifyOtp and
     * resetPassword send whatever value it holds.
     */
    private String mobile;
    private Context context;
    /**
     * Holds the mobile number, then the OTP, then the new password, depending on the current step.
     */
    private EditText inputField;
    /**
     * Its label selects which step the next click runs.
     */
    private Button actionButton;
    private RelativeLayout progressBar;

    /**
     * Removes both the saved password and id from loginDetails, then replaces this screen with
     * LoginActivity.
     */
    private void clearCredentialsAndLogin() {
        SharedPreferences sharedPref = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("password");
        editor.remove("id");
        editor.apply();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The overlay goes up first and is hidden again when the entry is empty; any non-empty text is
     * accepted as the new password.
     */
    private void resetPassword() {
        progressBar.setVisibility(View.VISIBLE);
        String newPassword = inputField.getText().toString();
        if (newPassword.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please Enter Your New Password", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            // Identifies the account by the mobile number from the first step rather than by a
            // user id.
            jsonBody = jsonBody.put("action", "resetPassword")
                    .put("mobile", mobile)
                    .put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestURL = "https://api.service.example/v1/technicians";
        ApiRequester changePasswordRequester = new ApiRequester();
        // Any reply that reaches onResponse counts as success, whatever its body; onError only
        // hides the overlay and shows no message.
        changePasswordRequester.setListener(new ApiRequester.ApiCallback() {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }

            @Override
            public void onError(VolleyError error, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, String url) {
                clearCredentialsAndLogin();
                progressBar.setVisibility(View.GONE);
            }
        });
        changePasswordRequester.requestJsonObject(context, Request.Method.PATCH, requestURL, jsonBody);
    }

    private void verifyOtp() {
        progressBar.setVisibility(View.VISIBLE);
        // The trimmed entry must be exactly 6 characters long. An empty entry also fails that
        // length check, which sets its own error and returns.
        final String enteredOTP = inputField.getText().toString().trim();
        if (inputField.getText().toString().trim().isEmpty()) {
            inputField.setError("OTP can not be Empty");
        }
        if (enteredOTP.length() != 6) {
            inputField.setError("Please enter valid OTP Verification");
            progressBar.setVisibility(View.GONE);
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            // Same entity tag and mobile as the OTP request, plus the entered code.
            jsonBody = jsonBody.put("entity", "efr")
                    .put("mobile", mobile)
                    .put("otp", enteredOTP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequester otpValidateRequester = new ApiRequester();
        otpValidateRequester.setListener(new ApiRequester.ApiCallback() {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }

            @Override
            public void onError(VolleyError error, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, String url) {
                // A status of Success, ignoring case, clears the field, switches it to masked
                // password input and relabels the button to the reset step. Any other status shows
                // the server message as the field's error and keeps the OTP step. A reply missing
                // status or message is only logged, and the overlay is hidden in every case.
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getString("status").equalsIgnoreCase("Success")) {
                        inputField.setText("");
                        inputField.setHint("Enter new Password");
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        actionButton.setText(getString(R.string.resetPassword));
                        Toast.makeText(context, responseObject.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        inputField.setError(responseObject.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
        otpValidateRequester.requestJsonObject(context,
                Request.Method.GET, "https://api.service.example/v1/utils/validateOtp", jsonBody);
    }

    public void requestOtp() {
        progressBar.setVisibility(View.VISIBLE);
        // Stored trimmed. Only the length is checked: exactly 10 characters are required, and
        // whether they are digits is not checked.
        mobile = inputField.getText().toString().trim();
        if (inputField.getText().toString().trim().isEmpty()) {
            inputField.setError("Mobile Number can not be Empty");
        }
        if (mobile.length() != 10) {
            inputField.setError("Please enter correct mobile number");
            progressBar.setVisibility(View.GONE);
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody = jsonBody.put("entity", "efr")
                    .put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequester otpRequester = new ApiRequester();
        otpRequester.setListener(new ApiRequester.ApiCallback() {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }

            @Override
            public void onError(VolleyError error, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response, String url) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // On success the field is cleared and its hint and the button label move to
                    // the OTP step; any other status leaves the mobile step showing the server's
                    // message as an error.
                    if (responseObject.getString("status").equalsIgnoreCase("Success")) {
                        inputField.setText("");
                        inputField.setHint("Enter OTP");
                        actionButton.setText(getString(R.string.validateOtp));
                        Toast.makeText(context, responseObject.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        inputField.setError(responseObject.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
        otpRequester.requestJsonObject(context,
                Request.Method.GET, "https://api.service.example/v1/utils/generateOtp", jsonBody);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        context = this;
        inputField = findViewById(R.id.mobileNumber);
        actionButton = findViewById(R.id.requestOtp);
        progressBar = findViewById(R.id.progressBar);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String action = actionButton.getText().toString();
                // Only the OTP request step disables the button, re-enabling it 3000 ms later.
                // Handler() with no looper binds to the calling thread's looper, here the main
                // thread, so the re-enable runs on the UI thread.
                if (action.equalsIgnoreCase(getString(R.string.request_otp))) {
                    actionButton.setEnabled(false);
                    requestOtp();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionButton.setEnabled(true);
                        }
                    }, 3000);
                } else if (action.equalsIgnoreCase(getString(R.string.validateOtp))) {
                    verifyOtp();
                } else if (action.equalsIgnoreCase(getString(R.string.resetPassword))) {
                    resetPassword();
                }
            }
        });
    }
}
