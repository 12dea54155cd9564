package app.remote;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.content.Context;
import android.os.Bundle;

/**
 * Pager adapter built with behaviour flag 1.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    public String[] titles;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super (fm, 1);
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
