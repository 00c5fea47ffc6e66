package com.belvanex.dashboard.fragment.dashboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTitlePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public FragmentTitlePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // Items are copied into this adapter's own lists, and each f.getTag() value is stored once
        // here. Later changes to the caller's list do not reach the adapter.
        for (Fragment f : fragments) {
            this.fragments.add(f);
            this.titles.add(f.getTag());
        }
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
