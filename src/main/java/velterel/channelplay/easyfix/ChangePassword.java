/*
 * Screen that lets a signed-in user change their password. onCreate reads the UserDetails passed
 * in the intent and wires the submit button, which sends a non-empty old and new password as a
 * PATCH request. The results come back to this activity through its ApiCallback methods. On a
 * response that parses as JSON, the saved password is removed from the loginDetails preferences
 * and the main screen opens with the same user. On an error, the server's message or a generic one
 * is shown as a toast.
 */
package velterel.channelplay.easyfix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util.ApiRequester;

public class ChangePassword extends AppCompatActivity implements ApiRequester.ApiCallback {

    private EditText newPasswordField;
    private EditText oldPasswordField;
    /**
     * The activity itself, stored so the anonymous click listener and the callbacks can show
     * toasts and issue the request.
     */
    private Context context;
    /**
     * Read from the launching intent; its user id goes into the request body, and it is handed on
     * to the main screen.
     */
    private UserDetails userDetails;
    /**
     * Loading overlay, made visible when the request is sent and hidden again in both callbacks.
     */
    private RelativeLayout progressBar;

    /**
     * finish() removes this screen from the back stack, so pressing Back on the main screen does
     * not return here.
     */
    private void openMainScreen(UserDetails user) {
        Intent intentOpenMainActivity = new Intent(ChangePassword.this, MainScreenActivity.class);
        intentOpenMainActivity.putExtra("userDetails", user);
        startActivity(intentOpenMainActivity);
        finish();
    }

    /**
     * Only rejects empty fields; no length, strength or difference rules are applied.
     */
    private boolean validateInputs(String newPassword, String oldPassword) {
        if (newPassword.length() == 0 || oldPassword.length() == 0) {
            Toast.makeText(getBaseContext(), R.string.password_empty_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public Map<String, String> getHeaders() {
        return ApiRequester.getBasicAuthHeaders();
    }

    @Override
    public void onError(VolleyError error, String url) {
        progressBar.setVisibility(View.GONE);
        // When an error message is present, it is parsed as the server's JSON body and its message
        // field is shown. A null message, a body that is not JSON, or a missing message key all
        // fall back to the generic server-down text.
        if (error == null || error.getMessage() == null) {
            Toast.makeText(context, R.string.server_down_please_try_after_sometime, Toast.LENGTH_SHORT).show();
        } else {
            JSONObject jsonResponse;
            try {
                jsonResponse = new JSONObject(error.getMessage());
                Toast.makeText(context, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.server_down_please_try_after_sometime, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        // Cast from the serializable extra; the click handler later calls getUserId on it.
        userDetails = (UserDetails) getIntent().getSerializableExtra("userDetails");
        context = this;
        newPasswordField = findViewById(R.id.newPassword);
        oldPasswordField = findViewById(R.id.oldPassword);
        progressBar = findViewById(R.id.progressBar);
        Button changePasswordButton = findViewById(R.id.submit);
        changePasswordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newPassword = newPasswordField.getText().toString();
                        String oldPassword = oldPasswordField.getText().toString();
                        if (validateInputs(newPassword, oldPassword)) {
                            JSONObject jsonBody = new JSONObject();
                            try {
                                // If building the body throws, the exception is only logged and
                                // the request still sends the object as filled so far.
                                jsonBody = jsonBody.put("action", "resetPassword")
                                        .put("id", userDetails.getUserId())
                                        .put("oldPassword", oldPassword)
                                        .put("newPassword", newPassword);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String requestURL = "https://api.service.example/v1/technicians";
                            ApiRequester changePasswordRequester = new ApiRequester();
                            // Shown before the call so it covers the wait until onResponse or
                            // onError runs.
                            progressBar.setVisibility(View.VISIBLE);
                            changePasswordRequester.requestJsonObject(context, Request.Method.PATCH, requestURL, jsonBody);
                            changePasswordRequester.setListener(ChangePassword.this);
                        }
                    }
                });
    }

    @Override
    public void onResponse(String response, String url) {
        try {
            new JSONObject(response);
            SharedPreferences sharedPref = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("password");
            editor.apply();
            Toast.makeText(context, "password successfully changed", Toast.LENGTH_SHORT).show();
            openMainScreen(userDetails);
            progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            Toast.makeText(context, R.string.server_down_please_try_after_sometime, Toast.LENGTH_SHORT).show();
        }
    }
}
