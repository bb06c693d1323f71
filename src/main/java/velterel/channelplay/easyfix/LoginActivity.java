/*
 * Signs a partner user in and sends them on to the main screen. At start-up it reads the
 * "loginDetails" shared preferences, and a non-empty stored id skips the form entirely. Otherwise
 * the sign-in button checks the input, sends the id and password with basic-auth headers through
 * ApiRequester, and on a true "result" saves the user name and the returned id. Both paths share
 * the userDetails and notificationResponse fields and then take the same route. If the launching
 * intent carried a notification, they go through handleNotification; otherwise they open
 * MainScreenActivity directly.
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
import velterel.channelplay.easyfix.notifications.RegistrationIntentService;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class LoginActivity extends AppCompatActivity {

    private EditText userNameField;
    private EditText passwordField;
    private RelativeLayout progressBar;
    private Context context;
    /**
     * Raw JSON passed as the "notificationResponse" extra of the launching intent; null means a
     * normal launch. It is read both in the stored-login path and in the login success callback.
     */
    private String notificationResponse;
    /**
     * handleNotification reads this field instead of taking a parameter, so it must be assigned
     * before that method runs.
     */
    private UserDetails userDetails;

    private void openMainScreen(UserDetails user) {
        Intent intent = new Intent(LoginActivity.this, MainScreenActivity.class);
        intent.putExtra("userDetails", user);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing back on the main
        // screen does not return here.
        finish();
    }

    private void handleNotification(String notificationResponse) {
        try {
            JSONObject jsonObject = new JSONObject(notificationResponse);
            // "flag" names the fragment the main screen should load; a missing flag is sent as an
            // empty string.
            String fragmentToLoad = jsonObject.has("flag")?jsonObject.getString("flag"):"";
            Intent intent = new Intent(LoginActivity.this, MainScreenActivity.class);
            intent.putExtra("userDetails", userDetails);
            intent.putExtra("fragment", fragmentToLoad);
            intent.putExtra("notification", notificationResponse);
            // The job id is the part of "key" before the first '#', so "482#assigned" gives "482".
            // If "key" is absent, optString returns "", which splits to [""], so an empty id is
            // sent rather than an exception.
            intent.putExtra("jobId", jsonObject.optString("key").split("#")[0]);
            startActivity(intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startRegistrationService(UserDetails userDetails) {
        // When offline, registration is skipped and is not retried from this class.
        if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
            Intent intent = new Intent(LoginActivity.this, RegistrationIntentService.class);
            intent.putExtra("userDetails", userDetails);
            startService(intent);
        }
    }

    private boolean validateInput(String userName, String password) {
        // The user name must be exactly 10 characters, so 9 or 11 are rejected. Because of the
        // early return, only the first failing field gets an error.
        if (userName.length() != 10) {
            userNameField.setError(getString(R.string.username_mobile_number_error));
            return false;
        }
        if (password.length() == 0) {
            passwordField.setError(getString(R.string.password_empty_error));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys default to "", which the checks below treat as absent.
        String userName = getSharedPreferences("loginDetails", MODE_PRIVATE).getString("user_name", "");
        String password = getSharedPreferences("loginDetails", MODE_PRIVATE).getString("password", "");
        String id = getSharedPreferences("loginDetails", MODE_PRIVATE).getString("id", "");
        notificationResponse = getIntent().getStringExtra("notificationResponse");
        // A stored id means the user is already logged in
        if (id != null && !id.equals("")) {
            userDetails = new UserDetails(userName, password, id);
            if (notificationResponse != null) {
                // On this path the registration service is not started; it starts only when no
                // notification is pending.
                handleNotification(notificationResponse);
            } else {
                openMainScreen(userDetails);
                startRegistrationService(userDetails);
            }
        }
        setContentView(R.layout.activity_login);
        context = this;
        userNameField = findViewById(R.id.userName);
        passwordField = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.signIn);
        Button forgotPasswordButton = findViewById(R.id.forgotPassword);
        progressBar = findViewById(R.id.progressBar);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userName = userNameField.getText().toString();
                final String password = passwordField.getText().toString();
                if (!validateInput(userName, password)) {
                    return;
                }
                JSONObject dataToBeSent = new JSONObject();
                try {
                    dataToBeSent.put("id", userName);
                    dataToBeSent.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ApiRequester apiRequester = new ApiRequester();
                apiRequester.requestJsonObject(context, Request.Method.GET, "https://core.service.example/v1/partners/login"
                        , dataToBeSent);
                apiRequester.setListener(new ApiRequester.ApiCallback() {
                    @Override
                    public Map<String, String> getHeaders() {
                        return ApiRequester.getBasicAuthHeaders();
                    }

                    @Override
                    public void onError(VolleyError error, String url) {
                        progressBar.setVisibility(View.GONE);
                        // The server's error text is parsed as JSON and its "message" is shown.
                        // Any other text falls back to the server-down toast.
                        if (error != null && error.getMessage() != null) {
                            try {
                                JSONObject object = new JSONObject(error.getMessage());
                                Toast.makeText(context, object.getString("message"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.server_down_please_try_after_sometime, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.server_down_please_try_after_sometime, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(String response, String url) {
                        try {
                            // The spinner is hidden first, so it is gone even if parsing below
                            // throws.
                            progressBar.setVisibility(View.GONE);
                            JSONObject jsonObject = new JSONObject(response);
                            // Only responses for the login address are acted on; any other URL is
                            // ignored.
                            if (url.equals("https://core.service.example/v1/partners/login")) {
                                if (jsonObject.getBoolean("result")) {
                                    SharedPreferences.Editor editor = getSharedPreferences("loginDetails", MODE_PRIVATE).edit();
                                    editor.putString("user_name", userNameField.getText().toString());
                                    // The success path removes any stored password and never
                                    // writes one back. The prefill further down therefore shows
                                    // only a value left in preferences by other means.
                                    editor.remove("password");
                                    editor.putString("id", jsonObject.getString("id"));
                                    editor.apply();
                                    // The typed password is kept in memory in UserDetails even
                                    // though it is not persisted.
                                    userDetails = new UserDetails(userNameField.getText().toString(), passwordField.getText().toString(),
                                            jsonObject.getString("id"));
                                    startRegistrationService(userDetails);
                                    if (notificationResponse != null) {
                                        handleNotification(notificationResponse);
                                    } else {
                                        openMainScreen(userDetails);
                                    }
                                } else {
                                    // When "result" is false, the server's message is shown and
                                    // the user stays on the form with the typed values intact.
                                    Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The spinner appears once the request has been dispatched, and each callback
                // hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPassword.class);
                startActivity(intent);
            }
        });

        // Prefills the user name saved by the last successful login, so a returning user only
        // needs to enter the password.
        if (userName != null && !userName.equals("")) {
            userNameField.setText(userName);
        }

        if (password != null && !password.equals("")) {
            passwordField.setText(password);
        }

    }
}
