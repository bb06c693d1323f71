/*
 * Shows the main menu as a grid and opens the screen for the tapped entry. Titles are added in
 * onCreateView in the same order as menuIcons, so position i pairs title i with icon i and selects
 * case i in the click switch. The grid first gets an adapter with no counts. onStart then swaps in
 * an adapter carrying the number of upcoming and unconfirmed jobs for this user. Every destination
 * except the profile is a fragment pushed onto the back stack.
 */
package velterel.channelplay.easyfix.photos;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import in.easyfix.partners.R;
import velterel.channelplay.easyfix.UserProfile;
import velterel.channelplay.easyfix.adapters.HomeGridAdapter;
import velterel.channelplay.easyfix.contracts.UnconfirmedContract;
import velterel.channelplay.easyfix.contracts.UpComingJobsContract;
import velterel.channelplay.easyfix.model.UserDetails;

/**
 * Home grid of six menu entries. Position decides the destination, and job counts are refreshed on
 * every onStart.
 */
public class HomeFragment extends Fragment {

    UserDetails userDetails;
    List<String> menuTitles;
    GridView homeGrid;
    Animation cardAnimation;
    /**
     * The order must match menuTitles and the cases in the click switch.
     */
    int[] menuIcons = new int[]{
            R.drawable.ic_job,
            R.drawable.ic_icon_job_unconfirmed,
            R.drawable.easyfixer,
            R.drawable.ic_avatar,
            R.drawable.trasactiondetails,
            R.drawable.ic_placeholder
    };

    public static HomeFragment newInstance(UserDetails userDetails) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("userDetails", userDetails);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Counts the user's rows in each table with Cursor.getCount. A null cursor leaves that key out
     * of the map, so the adapter gets no entry for it. It needs homeGrid and userDetails from
     * onCreateView, which runs before onStart, and it replaces the adapter each time.
     */
    private void refreshCounts() {
        ContentResolver contentResolver = getActivity().getContentResolver();
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Cursor cursor = contentResolver.query(UpComingJobsContract.contentUri, UpComingJobsContract.projectionColumns, "efrId = ? ", new String[]{userDetails.getUserId()}, null);
        if(cursor != null) {
            counts.put("upcoming", cursor.getCount());
            cursor.close();
        }
        cursor = contentResolver.query(UnconfirmedContract.contentUri, UnconfirmedContract.projectionColumns, "efrId = ? ", new String[]{userDetails.getUserId()}, null);
        if(cursor != null) {
            counts.put("unconfirmed", cursor.getCount());
            cursor.close();
        }
        homeGrid.setAdapter(new HomeGridAdapter(getActivity(), menuIcons, menuTitles, counts));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);

        menuTitles = new ArrayList<>();
        menuTitles.add(getString(R.string.upcoming_jobs));
        menuTitles.add(getString(R.string.unconfirmed_jobs));
        menuTitles.add(getString(R.string.my_jobs));
        menuTitles.add(getString(R.string.profile));
        menuTitles.add(getString(R.string.transaction_details));
        menuTitles.add(getString(R.string.contact_us));

        userDetails = (UserDetails) getArguments().getSerializable("userDetails");
        homeGrid = v.findViewById(R.id.homegridview);

        cardAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.cardviewanim);
        // Counts are null until onStart runs refreshCounts.
        homeGrid.setAdapter(new HomeGridAdapter(getActivity(), menuIcons, menuTitles, null));
        homeGrid.startAnimation(cardAnimation);
        homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 3 starts the profile activity and leaves fragment null, so no
                // transaction runs for it.
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = UpcomingJobsFragment.newInstance(userDetails);
                        break;
                    case 1:
                        fragment = UnconfirmedJobsFragment.newInstance(userDetails);
                        break;
                    case 2:
                        fragment = MyJobsFragment.newInstance(userDetails);
                        break;
                    case 3:
                        Intent intent = new Intent(getContext(), UserProfile.class);
                        intent.putExtra("userDetails", userDetails);
                        startActivity(intent);
                        break;
                    case 4:
                        fragment = TransactionHistoryFragment.newInstance(userDetails);
                        break;
                    case 5:
                        fragment = ContactUsFragment.newInstance();
                        break;
                }
                if(fragment != null){
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replaces the activity's fragmentContainer; the back-stack entry lets Back
                    // return to this grid.
                    ft.replace(R.id.fragmentContainer, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshCounts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
