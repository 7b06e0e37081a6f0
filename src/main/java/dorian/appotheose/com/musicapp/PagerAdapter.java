/*
 * Supplies the fragments of a tabbed pager: position 0 gives PostsFragment, 1 LevelFragment and 2
 * NotifFragment, each with a new Bundle carrying the same two ids under "PASS_UI" and "PASS_myID".
 * getCount reports the tab count passed in, while getItem returns null for any position other than
 * 0, 1 or 2.
 */
package dorian.appotheose.com.musicapp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class PagerAdapter extends FragmentPagerAdapter {

    /**
     * Returned as-is by getCount; getItem covers only positions 0 to 2.
     */
    private int numOfTabs;
    private String UI_pass;
    private String my_ID;

    public PagerAdapter(FragmentManager fm, int NumOfTabs, String UI_passed, String myID) {
        super(fm);
        this.numOfTabs = NumOfTabs;
        this.UI_pass = UI_passed;
        this.my_ID = myID;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle bundle;
        // FragmentPagerAdapter calls this only when it holds no fragment for the position, so each
        // tab is built once and then reused.
        switch (position) {
            case 0:
                // A fresh Bundle per fragment, so no two fragments share an arguments object.
                bundle = new Bundle();
                bundle.putString("PASS_UI", UI_pass);
                bundle.putString("PASS_myID", my_ID);

                fragment = new PostsFragment();
                fragment.setArguments(bundle);
                return fragment;
            case 1:
                bundle = new Bundle();
                bundle.putString("PASS_UI", UI_pass);
                bundle.putString("PASS_myID", my_ID);

                fragment = new LevelFragment();
                fragment.setArguments(bundle);
                return fragment;
            case 2:
                bundle = new Bundle();
                bundle.putString("PASS_UI", UI_pass);
                bundle.putString("PASS_myID", my_ID);

                fragment = new NotifFragment();
                fragment.setArguments(bundle);
                return fragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

}
