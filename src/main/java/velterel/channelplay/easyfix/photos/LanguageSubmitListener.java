/*
 * Handles the submit tap. It shows the progress overlay, then sends the user id and the selected
 * language name as URL parameters of a PATCH request, and leaves the outcome to
 * LanguageSubmitCallback.
 */
package velterel.channelplay.easyfix.photos;

import android.view.View;

import com.android.volley.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import velterel.channelplay.easyfix.util.ApiRequester;

class LanguageSubmitListener implements View.OnClickListener {

    final LanguageFragment fragment;
    final HashMap<String, String> languageCodes;

    LanguageSubmitListener(LanguageFragment fragment, HashMap<String, String> languageCodes) {
        this.fragment = fragment;
        this.languageCodes = languageCodes;
    }

    @Override
    public void onClick(View v) {
        fragment.progressBar.setVisibility(View.VISIBLE);
        ApiRequester apiRequester = new ApiRequester();
        JSONObject json = new JSONObject();

        try {
            // "lang" carries the display name, not the code; the code is stored only locally on
            // success. If this put fails, json stays an empty object.
            json = new JSONObject().put("id", fragment.userDetails.getUserId()).put("lang", fragment.selectedLanguage).put("action", "lang");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiRequester.buildUrlWithParams("https://core.example/v1/partners", json);
        apiRequester.setListener(new LanguageSubmitCallback(this));
        // The body is null, so all data travels in the URL parameters.
        apiRequester.requestJsonObject(fragment.getActivity().getBaseContext(), Request.Method.PATCH, url, null);
    }
}
