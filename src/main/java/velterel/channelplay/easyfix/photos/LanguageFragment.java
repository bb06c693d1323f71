/*
 * Lets the user pick an app language from eight names and submit it. The first selection comes
 * from the stored "checkedPosition" setting. A row tap updates checkedPosition and
 * selectedLanguage and highlights the row through LanguageAdapter. Submit is handled by
 * LanguageSubmitListener, which reads these package-visible fields; on success,
 * LanguageSubmitCallback stores the choice, notifies the host activity and opens the main screen.
 * The host activity must implement LanguageChangeListener, which onAttach enforces.
 */
package velterel.channelplay.easyfix.photos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.MainScreenActivity;
import velterel.channelplay.easyfix.adapters.LanguageAdapter;
import velterel.channelplay.easyfix.model.UserDetails;

public class LanguageFragment extends Fragment {

    UserDetails userDetails;
    /**
     * Index into languageNames. It is written back to settings only after the server accepts the
     * change.
     */
    int checkedPosition;
    /**
     * Starts as the language at the checkedPosition restored from settings; a tapped row replaces
     * it.
     */
    String selectedLanguage;
    RelativeLayout progressBar;
    /**
     * The host activity, cast in onAttach; LanguageSubmitCallback calls it after a successful
     * submit.
     */
    LanguageFragment.LanguageChangeListener listener;

    public interface LanguageChangeListener {
        void onLanguageChanged();
    }

    public static LanguageFragment newInstance(UserDetails userDetails) {
        LanguageFragment f = new LanguageFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails", userDetails);
        f.setArguments(args);
        return f;
    }

    /**
     * Starts MainScreenActivity with the same userDetails; this fragment is not removed here.
     */
    final void openMainScreen() {
        Intent intent = new Intent(getActivity(), MainScreenActivity.class);
        intent.putExtra("userDetails", userDetails);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.select_languages_fragment, container, false);
        ListView languagesList = v.findViewById(R.id.languagesList);
        Button submit = v.findViewById(R.id.submit);
        progressBar = v.findViewById(R.id.progressBar);
        userDetails = (UserDetails) getArguments().getSerializable("userDetails");

        SharedPreferences settings =
                getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With nothing stored, the default 0 selects the first name in languageNames.
        checkedPosition = settings.getInt("checkedPosition", 0);

        // The order fixes the positions saved as checkedPosition, so reordering would make stored
        // positions point at other languages.
        final String[] languageNames = new String[]{
                getString(R.string.english),
                getString(R.string.hindi),
                getString(R.string.telugu),
                getString(R.string.tamil),
                getString(R.string.bengali),
                getString(R.string.kannada),
                getString(R.string.marathi),
                getString(R.string.urdu)
        };
        selectedLanguage = languageNames[checkedPosition];

        final LanguageAdapter adapter = new LanguageAdapter(getActivity().getBaseContext());
        languagesList.setAdapter(adapter);

        // Keys are the localized display names from the same getString calls as languageNames, so
        // selectedLanguage always finds its code; the hindi name maps to "hi".
        final HashMap<String, String> languageCodes = new HashMap<String, String>() {{
            put(getString(R.string.english), "en");
            put(getString(R.string.hindi), "hi");
            put(getString(R.string.telugu), "te");
            put(getString(R.string.tamil), "ta");
            put(getString(R.string.bengali), "bn");
            put(getString(R.string.kannada), "kn");
            put(getString(R.string.marathi), "mr");
            put(getString(R.string.urdu), "ur");
        }};

        languagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                checkedPosition = position;
                selectedLanguage = languageNames[checkedPosition];
                adapter.selectPosition(checkedPosition);
            }
        });

        submit.setOnClickListener(new LanguageSubmitListener(this, languageCodes));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement LanguageChangeListener fails here with a
        // ClassCastException.
        try {
            listener = (LanguageChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IFragmentToActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
