/*
 * Wires the landscape dashboard, where the printer list and three detail panes are fragments
 * declared in one layout, so that picking a printer in the list resets every pane. The panes are
 * found by id in the child fragment manager once the layout is inflated, and the selection
 * callback keeps those exact instances.
 */
package com.belvanex.dashboard.fragment.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.dashboard.AppResources;
import com.belvanex.service.discovery.result.XyzPrinter;

public class DashboardContainerLandscape extends Fragment {

    private View rootView;

    /**
     * The lookups only find the panes after inflate has added the layout's fragments to the child
     * fragment manager, so this has to run after inflation in onCreateView.
     */
    private void bindPrinterListeners() {

        PrinterMonitorFragment printerMonitorFragment=(PrinterMonitorFragment) getChildFragmentManager().findFragmentById(AppResources.Ids.fragment_printer_monitor);
        PrinterStatusBarFragment printerStatusBar = (PrinterStatusBarFragment) getChildFragmentManager().findFragmentById(AppResources.Ids.fragment_printer_status_bar);
        PrinterInfoFragment printerInfoFragment = (PrinterInfoFragment) getChildFragmentManager().findFragmentById(AppResources.Ids.fragment_printer_info);
        PrinterListFragment printerListFragment = (PrinterListFragment) getChildFragmentManager().findFragmentById(AppResources.Ids.fragment_printer_list);
        printerListFragment.setSelectionListener(new PrinterListFragment.PrinterSelectionListener() {
            @Override
            public void onPrinterSelected(XyzPrinter selection) {
                // The chosen printer is not handed on; each pane just goes back to its initial
                // state.
                printerMonitorFragment.setupViews();
                printerStatusBar.resetViews();
                printerInfoFragment.clearValues();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layouts.container_dashboard_landscape, container, false);
        bindPrinterListeners();
        return rootView;
    }
}
