package velterel.channelplay.easyfix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The JVM's HttpURLConnection refuses PATCH, which Android's sends, so under Robolectric Volley's PATCH
 *  requests (method 7) would fail as if offline. enable() sends http:// connections through the JDK's
 *  HttpClient, which takes any method; call it before the app's first request (once per JVM suffices). */
public final class HttpPatch {
    /**
     * One client is shared by all connections; HTTP/1.1 is fixed so requests are never upgraded to
     * HTTP/2.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public static synchronized void enable() {
        try {
            // The factory can be set only once per JVM, and a second call throws an Error, which
            // the catch below absorbs.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) { return new Connection(url); }
            });
        } catch (Error alreadySet) {
            // set once per JVM (possibly by this class in another Robolectric sandbox)
        }
    }

    private static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private HttpResponse<byte[]> response;

        Connection(URL url) { super(url); }

        /**
         * Stores any method string without checking it, whereas the superclass setter would reject
         * PATCH.
         */
        @Override public void setRequestMethod(String method) { this.method = method; }
        /**
         * Callers write the request body into this buffer; nothing is sent until connect runs.
         */
        @Override public OutputStream getOutputStream() { return body; }
        @Override public boolean usingProxy() { return false; }
        @Override public void disconnect() { }

        @Override public void connect() throws IOException {
            // A stored response means the request was already sent, so repeated getResponseCode or
            // getInputStream calls reuse one exchange.
            if (response != null) return;
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString())).method(method,
                    body.size() == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
            // The read timeout becomes the whole request's timeout; zero means no limit.
            if (getReadTimeout() > 0) request.timeout(Duration.ofMillis(getReadTimeout()));
            getRequestProperties().forEach((key, values) -> values.forEach(value -> request.header(key, value)));
            try {
                response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            } catch (InterruptedException e) {
                // An interrupt surfaces as the IOException subtype that HttpURLConnection callers
                // expect.
                throw new InterruptedIOException();
            }
            connected = true;
        }

        @Override public int getResponseCode() throws IOException { connect(); return response.statusCode(); }
        @Override public String getResponseMessage() throws IOException { connect(); return ""; }
        /**
         * Unlike the methods above, these two do not connect, so they may only be called after a
         * response exists.
         */
        @Override public Map<String, List<String>> getHeaderFields() { return response.headers().map(); }
        @Override public String getHeaderField(String name) { return response.headers().firstValue(name).orElse(null); }

        @Override public InputStream getInputStream() throws IOException {
            connect();
            // Like HttpURLConnection, any status of 400 or above throws here, and that body is
            // read through getErrorStream instead.
            if (response.statusCode() >= 400) throw new IOException("HTTP " + response.statusCode());
            return new ByteArrayInputStream(response.body());
        }

        @Override public InputStream getErrorStream() {
            // Returns null before connecting or for success codes; a 404 yields its body, while a
            // 200 yields null.
            return response == null || response.statusCode() < 400 ? null : new ByteArrayInputStream(response.body());
        }
    }
}
