package com.belvanex.dashboard.fragment.dashboard;

import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.p;

import java.util.ArrayList;
import java.util.List;

public class FragmentTitlePagerAdapter extends p {

    private List<g> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public FragmentTitlePagerAdapter(l fm, List<g> fragments) {
        super(fm);
        // Items are copied into this adapter's own lists, and each f.j() value is stored once
        // here. Later changes to the caller's list do not reach the adapter.
        for (g f : fragments) {
            this.fragments.add(f);
            this.titles.add(f.j());
        }
    }

    @Override
    public g a(int i) {
        return fragments.get(i);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }
}
