/*
 * Builds the portrait dashboard, where the printer list is declared in the layout and the monitor,
 * status bar and info panes are swiped through in a ViewPager with a page indicator. Selecting a
 * printer resets whichever of those pages the child fragment manager currently holds, so
 * onCreateView must inflate the layout before setupPages looks anything up.
 */
package com.belvanex.dashboard.fragment.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.view.CirclePageIndicator;
import com.belvanex.service.discovery.result.XyzPrinter;

import java.util.ArrayList;
import java.util.List;

public class DashboardContainerPortrait extends Fragment {

    private View rootView;

    private void setupPages() {
        List<Fragment> fragments = new ArrayList<>();

        // These pages are created here, unlike the list; the selection listener looks up the
        // page instances currently held by the child fragment manager.
        PrinterMonitorFragment monitorFragment = new PrinterMonitorFragment();
        PrinterStatusBarFragment statusBarFragment = new PrinterStatusBarFragment();
        PrinterInfoFragment printerInfoFragment = new PrinterInfoFragment();
        PrinterListFragment printerListFragment = (PrinterListFragment) getChildFragmentManager().findFragmentById(AppResources.Ids.fragment_printer_list);
        printerListFragment.setSelectionListener(new PrinterListFragment.PrinterSelectionListener() {
            @Override
            public void onPrinterSelected(XyzPrinter selection) {
                // Dispatch is by type, so the list fragment and any other child match no branch
                // and are skipped, and a page that has not been created yet is simply not reset.
                for (Fragment page : getChildFragmentManager().getFragments()) {
                    if (page instanceof PrinterMonitorFragment) {
                        ((PrinterMonitorFragment) page).setupViews();
                    } else if (page instanceof PrinterStatusBarFragment) {
                        ((PrinterStatusBarFragment) page).resetViews();
                    } else if (page instanceof PrinterInfoFragment) {
                        ((PrinterInfoFragment) page).clearValues();
                    }
                }
            }
        });


        // The order of adding sets the page positions: monitor at 0, status bar at 1, info at 2.
        fragments.add(monitorFragment);
        fragments.add(statusBarFragment);
        fragments.add(printerInfoFragment);

        ViewPager pager = (ViewPager) rootView.findViewById(AppResources.Ids.containerViewPager);
        pager.setAdapter(new FragmentTitlePagerAdapter(getChildFragmentManager(), fragments));
        // A limit of 2 keeps up to two pages on each side of the current one alive; with three
        // pages, pages 1 and 2 are both within reach of page 0, so all three stay created and can
        // all be reset on selection.
        pager.setOffscreenPageLimit(2);

        CirclePageIndicator indicator = (CirclePageIndicator)rootView.findViewById(AppResources.Ids.indicator);
        indicator.setViewPager(pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layouts.container_dashboard_portrait, container, false);
        setupPages();
        return rootView;
    }
}
