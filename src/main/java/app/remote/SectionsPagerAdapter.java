/*
 * Creates one MainTabFragment per page and passes the page position as section_number. The public
 * titles array supplies both the page count and the page titles.
 */
package app.remote;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.content.Context;
import android.os.Bundle;

/**
 * Pager adapter in which only the current fragment is resumed.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must be assigned before the pager asks for the count. Its length sets the number of pages
     * and so the range of section numbers.
     */
    public String[] titles;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super (fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        MainTabFragment fragment = new MainTabFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
