/*
 * Builds one JSON body holding the answers and, when the zip file exists, its name and
 * Base64-encoded bytes. It then posts that body through a new ApiRequester, with the job id added
 * as a URL parameter. The listener supplies basic-auth headers and ignores both the response and
 * any error. The zip is read before the request is made, so a JSON or read failure is only logged
 * and no request goes out.
 */
package velterel.channelplay.easyfix.util;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an inspection's answers, with the proof photos' zip when there is one (a path of just
 * ".zip" means none), in the background. No result is read.
 */
public class QuestionnaireUploader {

    private final String zipPath;
    private final String jobId;
    private final JSONObject answers;
    private final Context context;

    public QuestionnaireUploader(String zipPath, String jobId, JSONObject answers, Context context) {
        this.zipPath = zipPath;
        this.jobId = jobId;
        this.answers = answers;
        this.context = context;
    }

    public void uploadQuestionnaire() {
        try {
            JSONObject body = new JSONObject().put("answers", answers);
            File zip = new File(zipPath);
            // Only the file's existence decides, not the form of the path: any missing file leaves
            // "name" and "zip" out of the body.
            if (zip.exists()) {
                // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
                body.put("name", zip.getName())
                        .put("zip", Base64.encodeToString(FileUtils.readFileToByteArray(zip), Base64.NO_WRAP));
            }
            ApiRequester requester = new ApiRequester();
            // The callback must be set before requestJsonObject, since it also provides the
            // request headers.
            requester.setListener(new ApiRequester.ApiCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiRequester.getBasicAuthHeaders();
                }

                @Override
                public void onResponse(String response, String url) {
                }

                @Override
                public void onError(VolleyError error, String url) {
                }
            });
            // buildUrlWithParams takes its parameters as a JSONObject; here it holds only jobId.
            requester.requestJsonObject(context, Request.Method.POST,
                    ApiRequester.buildUrlWithParams("https://core.example/v1/jobs/questionnaire", new JSONObject().put("jobId", jobId)), body);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }
}
