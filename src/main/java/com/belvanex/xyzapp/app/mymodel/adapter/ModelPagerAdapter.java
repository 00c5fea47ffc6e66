/*
 * Serves a fixed, caller-built list of fragments to a ViewPager: the page count is the list size
 * and page i is the fragment at index i, so the page order follows the list order.
 */
package com.belvanex.xyzapp.app.mymodel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ModelPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public ModelPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
