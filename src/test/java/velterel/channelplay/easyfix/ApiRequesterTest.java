package velterel.channelplay.easyfix;

import static org.junit.Assert.*;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import velterel.channelplay.easyfix.util.ApiRequester;

/** ApiRequester against a local server, reached through the api.base.url setting. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequesterTest {
    private HttpServer server;

    /** What one request delivered: [response or error message, url], or null while waiting. */
    private static final class Reply implements ApiRequester.ApiCallback {
        volatile String[] result;
        volatile boolean failed, nullError;

        @Override public Map<String, String> getHeaders() { return ApiRequester.getBasicAuthHeaders(); }
        @Override public void onResponse(String response, String url) { result = new String[]{response, url}; }
        @Override public void onError(VolleyError error, String url) {
            failed = true;
            nullError = error == null;
            result = new String[]{error == null ? null : error.getMessage(), url};
        }
    }

    @Before public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers "<method> <query> <body>"
        server.createContext("/v1/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery()
                + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/v1/jobs", ex -> reply(ex, 409, "{\"code\":409,\"message\":\"No job found for this id\"}"));
        server.start();
        HttpPatch.enable();
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After public void stop() {
        System.clearProperty("api.base.url");
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static Reply send(int method, String url, JSONObject body) {
        Reply reply = new Reply();
        ApiRequester requester = new ApiRequester();
        requester.requestJsonObject(RuntimeEnvironment.getApplication(), method, url, body);
        requester.setListener(reply); // some callers set the listener after the request
        Idle.until(() -> reply.result != null, 10_000);
        return reply;
    }

    @Test
    public void getSendsFieldsInQueryStringAndPatchInBody() throws Exception {
        String url = "https://core.service.example/v1/echo";
        Reply get = send(0, url, new JSONObject().put("id", "9876543210").put("status", "open now"));
        assertArrayEquals(new String[]{"GET id=9876543210&status=open%20now ", url}, get.result);

        Reply patch = send(7, url, new JSONObject().put("action", "schedule"));
        assertArrayEquals(new String[]{"PATCH null {\"action\":\"schedule\"}", url}, patch.result);
    }

    @Test
    public void errorsCarryTheServerBodyOrNullWhenNoServerAnswers() throws Exception {
        String url = "https://api.jobsync.example/v1/jobs";
        Reply refused = send(7, url, new JSONObject().put("id", "1"));
        assertArrayEquals(new String[]{"{\"code\":409,\"message\":\"No job found for this id\"}", url}, refused.result);
        assertTrue(refused.failed && !refused.nullError);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        System.setProperty("api.base.url", "http://127.0.0.1:" + closedPort);
        Reply unanswered = send(0, url, null);
        assertArrayEquals(new String[]{null, url}, unanswered.result);
        assertTrue(unanswered.nullError);
    }
}
