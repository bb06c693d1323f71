/*
 * Wraps Volley for the app's JSON calls: callers set an ApiCallback, then call any request method,
 * each of which goes through send to build one StringRequest on a shared queue. GET fields are
 * folded into the query by buildUrlWithParams, every target passes through resolveUrl, and headers
 * come from the listener, falling back to getBasicAuthHeaders when none is set yet.
 */
package velterel.channelplay.easyfix.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the app's server requests through one Volley queue. The method codes are Volley's
 * (0 GET, 1 POST, 7 PATCH). Every form hands the reply text to the listener on the main thread,
 * with the URL exactly as the caller passed it; the listener is read when the reply arrives.
 */
public class ApiRequester {

    public interface ApiCallback {
        Map<String, String> getHeaders();

        void onResponse(String response, String url);

        /**
         * A null error means no answer came (no connection or timeout). Otherwise the error's
         * message is the body the server answered with.
         */
        void onError(VolleyError error, String url);
    }

    private static RequestQueue requestQueue;
    /**
     * Volatile because Volley's worker thread reads it in getHeaders while the caller's thread may
     * set it.
     */
    private volatile ApiCallback listener;

    /**
     * Lazily creates one static queue shared by all instances; synchronized so two first calls
     * cannot build two queues. The application context keeps the queue from holding onto a
     * short-lived context.
     */
    static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * With the system property api.base.url set (e.g. http://127.0.0.1:8123) the request goes to
     * that scheme, host and port, keeping path and query. Unset, the URL goes out as written.
     */
    static String resolveUrl(String url) {
        String base = System.getProperty("api.base.url");
        if (base == null) {
            return url;
        }
        // Finds the first slash after "://", where the path starts. For a URL ending in
        // /v1/items?id=3 the result is base + "/v1/items?id=3"; with no slash after the host, the
        // base alone is returned and any query is dropped.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return path < 0 ? base : base + url.substring(path);
    }

    public static Map<String, String> getBasicAuthHeaders() {
        // A new map on every call: callers add their own headers (clientId) to it. The body's
        // Content-Type comes from the request (Volley keeps one given here instead).
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    public static String buildUrlWithParams(String baseUrl, JSONObject params) {
        // optString turns each value into text, so {"page":2} adds page=2. Uri.Builder encodes the
        // keys and values and keeps any query already in baseUrl.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.appendQueryParameter(key, params.optString(key));
        }
        return builder.build().toString();
    }

    public void setListener(ApiCallback listener) {
        this.listener = listener;
    }

    /**
     * The three request forms behave identically; each hands its arguments to send and gets the
     * reply as text.
     */
    public void requestJsonObject(Context context, int method, String url, JSONObject body) {
        send(context, method, url, body);
    }

    public void requestJsonArray(Context context, int method, String url, JSONObject body) {
        send(context, method, url, body);
    }

    public void requestString(Context context, int method, String url, JSONObject body) {
        send(context, method, url, body);
    }

    private void send(Context context, int method, final String url, final JSONObject body) {
        // Volley sends no body with a GET, so a GET's fields travel in the query string.
        String target = method == Request.Method.GET && body != null ? buildUrlWithParams(url, body) : url;
        // The request goes to the resolved target, but both listeners report the caller's
        // unchanged url so callers can match replies to requests.
        StringRequest request = new StringRequest(method, resolveUrl(target),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onResponse(response, url);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Strips the Volley error down to the server's body, decoded as UTF-8, so
                        // callers only ever see either null or that text.
                        listener.onError(error.networkResponse == null ? null
                                : new VolleyError(new String(error.networkResponse.data, StandardCharsets.UTF_8)), url);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Runs on Volley's thread, where a listener set just after the request may still be missing.
                ApiCallback callback = listener;
                return callback != null ? callback.getHeaders() : getBasicAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null body sends nothing; otherwise the JSON text is sent as UTF-8, matching
                // the charset declared in getBodyContentType.
                return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        // Adding to the queue starts the request asynchronously; this method returns before any
        // reply.
        getRequestQueue(context).add(request);
    }
}
