/*
 * Handles the result of the language PATCH request. On success it saves the language code and list
 * position to the "settings" preferences, notifies the host activity and opens the main screen; on
 * error it only hides the progress overlay. All fragment state is reached through the listener
 * that created it.
 */
package velterel.channelplay.easyfix.photos;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.android.volley.VolleyError;

import java.util.Map;

import velterel.channelplay.easyfix.util.ApiRequester;

class LanguageSubmitCallback implements ApiRequester.ApiCallback {

    final LanguageSubmitListener listener;

    LanguageSubmitCallback(LanguageSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Every request from this callback carries the shared basic-auth headers.
        return ApiRequester.getBasicAuthHeaders();
    }

    @Override
    public void onError(VolleyError error, String url) {
        listener.fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(String response, String url) {
        SharedPreferences settings =
                listener.fragment.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The code is looked up from the display name sent to the server, for example "hi" for the
        // hindi entry.
        editor.putString("language", listener.languageCodes.get(listener.fragment.selectedLanguage));
        editor.putInt("checkedPosition", listener.fragment.checkedPosition);
        editor.apply();
        listener.fragment.listener.onLanguageChanged();
        listener.fragment.openMainScreen();
        listener.fragment.progressBar.setVisibility(View.GONE);
    }
}
