package com.belvanex.xyzapp.app.mymodel.adapter;

import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.p;

import java.util.List;

/**
 * Serves the given fragments in list order. The page count is the list size, and the list is kept,
 * not copied.
 */
public class ModelPagerAdapter extends p {
    private List<g> fragments;

    public ModelPagerAdapter(l fm, List<g> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public g a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
