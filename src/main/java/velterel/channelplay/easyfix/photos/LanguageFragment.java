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

/**
 * Language picker. The choice is saved only after the server accepts it.
 */
public class LanguageFragment extends Fragment {

    UserDetails userDetails;
    int checkedPosition;
    /**
     * Stays null until a row is tapped; the checkedPosition restored from settings does not set
     * it.
     */
    String selectedLanguage;
    RelativeLayout progressBar;
    LanguageFragment.LanguageChangeListener listener;

    public interface LanguageChangeListener {
        void onLanguageChanged();
    }

    public static LanguageFragment newInstance(UserDetails userDetails) {
        LanguageFragment f = new LanguageFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails", userDetails);
        f.G1(args);
        return f;
    }

    final void openMainScreen() {
        Intent intent = new Intent(n(), MainScreenActivity.class);
        intent.putExtra("userDetails", userDetails);
        Q1(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.select_languages_fragment, container, false);
        ListView languagesList = (ListView) v.findViewById(R.id.languagesList);
        Button submit = (Button) v.findViewById(R.id.submit);
        progressBar = (RelativeLayout) v.findViewById(R.id.progressBar);
        userDetails = (UserDetails) w().getSerializable("userDetails");

        SharedPreferences settings =
                n().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Falls back to position 0 when nothing has been saved yet.
        checkedPosition = settings.getInt("checkedPosition", 0);

        // A tapped list position indexes this array, so its order is the order the positions map
        // to.
        final String[] languageNames = new String[]{
                a0(R.string.english),
                a0(R.string.hindi),
                a0(R.string.telugu),
                a0(R.string.tamil),
                a0(R.string.bengali),
                a0(R.string.kannada),
                a0(R.string.marathi),
                a0(R.string.urdu)
        };

        final LanguageAdapter adapter = new LanguageAdapter(n().getBaseContext());
        languagesList.setAdapter(adapter);

        // Keyed by the localized display names, so the lookup only works while these strings match
        // languageNames.
        final HashMap languageCodes = new HashMap<String, String>() {{
            put(a0(R.string.english), "en");
            put(a0(R.string.hindi), "hi");
            put(a0(R.string.telugu), "te");
            put(a0(R.string.tamil), "ta");
            put(a0(R.string.bengali), "bn");
            put(a0(R.string.kannada), "kn");
            put(a0(R.string.marathi), "mr");
            put(a0(R.string.urdu), "ur");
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
    public void C0() {
        super.C0();
    }

    @Override
    public void E0() {
        super.E0();
    }

    @Override
    public void F0() {
        super.F0();
    }

    @Override
    public void N0() {
        super.N0();
    }

    @Override
    public void S0() {
        super.S0();
    }

    @Override
    public void U0() {
        super.U0();
    }

    @Override
    public void V0() {
        super.V0();
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
    }

    /**
     * The host must implement LanguageChangeListener; otherwise attaching throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (LanguageChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IFragmentToActivity");
        }
    }

    @Override
    public void x0(Bundle savedInstanceState) {
        super.x0(savedInstanceState);
    }
}
