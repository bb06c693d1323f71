/*
 * Fetches the current FCM registration token and reports it to the server for the user passed in
 * the "userDetails" extra. onHandleIntent asks FirebaseMessaging for the token, and its callback
 * calls sendTokenToServer. The callback then saves the token and sets "sent_fcm_token_to_server"
 * to false in the "Notification details" preferences. The PATCH response later sets that flag to
 * true, so it becomes true only once the server has answered.
 */
package velterel.channelplay.easyfix.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util.ApiRequester;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    private SharedPreferences pref;
    /**
     * Comes from the Intent extra and is null when the service is started without one, as
     * onNewToken does.
     */
    private UserDetails user;

    public RegistrationIntentService() {
        super(TAG);
    }

    private void sendTokenToServer(String token) {
        ApiRequester apiRequester = new ApiRequester();
        JSONObject payload = new JSONObject();
        // With no user, no request is sent, so the flag written by the caller stays false.
        if(user == null)
            return;
        try {
            // The version id 11 and version name "1.6" are fixed values sent with every report.
            payload.put("action", "login").put("device", token).put("versionId", 11)
            .put("versionName", "1.6").put("id", user.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
         String url = ApiRequester.buildUrlWithParams("https://api.service.example/v1/technicians", payload);
        // Only the server's reply marks the token as sent.
        apiRequester.setListener(new ApiRequester.ApiCallback() {
            @Override
            public void onError(VolleyError error, String url) {
            }

            @Override
            public void onResponse(String response, String url) {
                getSharedPreferences("Notification details", MODE_PRIVATE).edit().putBoolean("sent_fcm_token_to_server", true).apply();
            }

            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }
        });

        // The data travels in the URL built from the payload; the request body is null.
        apiRequester.requestJsonObject(getBaseContext(), Request.Method.PATCH, url, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        pref = getSharedPreferences("Notification details", MODE_PRIVATE);
        user = (UserDetails) intent.getSerializableExtra("userDetails");
        try {
            // The lock covers only the registration of the listener; the callback runs later,
            // after the lock is released.
            synchronized (TAG) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure, nothing is sent or stored.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Once token is generated ,we need to send it to server and keep copy of it
                        sendTokenToServer(token);

                        pref = getSharedPreferences("Notification details", MODE_PRIVATE);
                        // Not sent until the server's reply to sendTokenToServer marks it.
                        pref.edit().putBoolean("sent_fcm_token_to_server", false).apply();
                        pref.edit().putString("FcmToken", token).apply();
                    }
                });
            }
        } catch (Exception ex) {
            // A thrown exception still records the token as not sent.
            ex.printStackTrace();
            pref = getSharedPreferences("Notification details", MODE_PRIVATE);
            pref.edit().putBoolean("sent_fcm_token_to_server", false).apply();

        }
    }

}
