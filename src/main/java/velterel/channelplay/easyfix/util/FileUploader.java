/*
 * Reads a job's zip file fully into memory and posts its raw bytes to the jobs upload endpoint
 * through the request queue that ApiRequester shares. The job id and the zip's file name go as
 * query parameters. The anonymous StringRequest captures the bytes and, when Volley sends it,
 * supplies them together with the zip content type and ApiRequester's basic-auth headers. A file
 * that cannot be read stops the upload before any request is built, so nothing is sent.
 */
package velterel.channelplay.easyfix.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Posts a job's photo zip to the server, in the background. No result is read.
 */
public class FileUploader {

    private final String zipPath;
    private final String jobId;
    private final Context context;

    public FileUploader(String zipPath, String jobId, Context context) {
        this.zipPath = zipPath;
        this.jobId = jobId;
        this.context = context;
    }

    public void uploadFile() {
        File zip = new File(zipPath);
        final byte[] bytes;
        try {
            // The whole file stays in memory until Volley has sent the body, because the anonymous
            // request below holds on to this array.
            bytes = FileUtils.readFileToByteArray(zip);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // appendQueryParameter encodes each value, so a file name with spaces or symbols still
        // arrives as one parameter.
        String url = Uri.parse("https://core.example/v1/jobs/upload").buildUpon()
                .appendQueryParameter("jobId", jobId)
                .appendQueryParameter("name", zip.getName()).build().toString();
        ApiRequester.getRequestQueue(context).add(new StringRequest(Request.Method.POST, ApiRequester.resolveUrl(url), null, null) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequester.getBasicAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/zip";
            }

            // Volley reads the body and content type from these overrides when it sends the POST,
            // so the captured bytes go out unchanged.
            @Override
            public byte[] getBody() {
                return bytes;
            }
        });
    }
}
