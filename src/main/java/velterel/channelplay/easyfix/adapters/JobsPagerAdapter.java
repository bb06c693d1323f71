/*
 * Pages a fixed list of JobListFragment tabs through a FragmentStatePagerAdapter, with titles
 * taken from a parallel list. setAllJobs hands the open, cancelled and completed job lists to the
 * first three fragments. restoreState keeps that list pointing at the fragments actually on screen
 * after state comes back.
 */
package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import velterel.channelplay.easyfix.model.ApiCredentials;
import velterel.channelplay.easyfix.photos.JobListFragment;

public class JobsPagerAdapter extends FragmentStatePagerAdapter {

    private List<JobListFragment> fragments;
    private List<String> titles;
    private FragmentManager fm;


    public JobsPagerAdapter(FragmentManager fm, Context context, List<JobListFragment> fragments, List<String> titles) {

        super(fm);
        this.fm = fm;
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return  fragments.size();
    }

    /**
     * Reporting every page as gone makes the pager rebuild its pages on each notifyDataSetChanged
     * instead of keeping the old ones.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // With no titles, a tab is named by its index, so position 2 gives "Tab 2". With titles,
        // each position needs an entry.
        if(titles != null)
            return titles.get(position);
        else
            return "Tab " + position;
    }

    /**
     * Pages kept over a rotation are shown instead of the ones getItem would give, so they take
     * their place in the list that setAllJobs fills.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        for (int i = 0; state != null && i < fragments.size(); i++) {
            // FragmentStatePagerAdapter saves each page under "f" followed by its index, so the
            // same key finds the restored page.
            Fragment page = fm.getFragment((Bundle) state, "f" + i);
            if (page != null)
                fragments.set(i, (JobListFragment) page);
        }
    }

    /**
     * Returns the held instance: the fragment passed to the constructor, or the one restoreState
     * put in its place.
     */
    @Override
    public Fragment getItem(int position) {
        return  fragments.get(position);
    }

    /**
     * Needs at least three fragments, in the order open, cancelled, completed. With fewer, it
     * throws IndexOutOfBoundsException.
     */
    public void setAllJobs(List<ApiCredentials> openJobs, List<ApiCredentials> cancelledJobs,
                           List<ApiCredentials> completedJobs) {

        fragments.get(0).setJobs(openJobs);
        fragments.get(1).setJobs(cancelledJobs);
        fragments.get(2).setJobs(completedJobs);
    }
}
