/*
 * Presents the maintenance menu of seven buttons and opens the matching detail page on click. A
 * host first calls setContainer to pick the container id and whether pages are added on top
 * (embedded) or replace what is there. onClick then disables the clicked button, builds the page,
 * hands it to showDetail and sets the action bar title. setButtonsEnabled lets other code enable
 * or disable the whole menu at once.
 */
package com.belvanex.dashboard.fragment.maintenance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.dashboard.AppResources.Ids;
import com.belvanex.dashboard.AppResources.Layouts;
import com.belvanex.dashboard.AppResources.Strings;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.fragment.TransactionFragment;

public class MaintainListFragment extends TransactionFragment implements View.OnClickListener {
    private View rootView;

    /**
     * Container that receives detail pages; it stays 0 until setContainer is called, so
     * setContainer must run before any click.
     */
    private int containerId;
    /**
     * True when the list and its details share a container, as in portrait, where pages must be
     * stacked rather than swapped.
     */
    private boolean embedded;

    /**
     * Disables the button that was clicked and enables the other six, so the open page's button
     * cannot be pressed again; a view matching none of the ids enables all seven.
     */
    private void updateButtons(View view) {
        rootView.findViewById(Ids.btn_load_filament)
                .setEnabled(view.getId() != Ids.btn_load_filament);
        rootView.findViewById(Ids.btn_unload_filament)
                .setEnabled(view.getId() != Ids.btn_unload_filament);
        rootView.findViewById(Ids.btn_clean_nozzle)
                .setEnabled(view.getId() != Ids.btn_clean_nozzle);
        rootView.findViewById(Ids.btn_calibration)
                .setEnabled(view.getId() != Ids.btn_calibration);
        rootView.findViewById(Ids.btn_jog_mode)
                .setEnabled(view.getId() != Ids.btn_jog_mode);
        rootView.findViewById(Ids.btn_z_offset)
                .setEnabled(view.getId() != Ids.btn_z_offset);
        rootView.findViewById(Ids.btn_others)
                .setEnabled(view.getId() != Ids.btn_others);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.fragment_maintain_list, container, false);

        rootView.findViewById(Ids.btn_load_filament).setOnClickListener(this);
        rootView.findViewById(Ids.btn_unload_filament).setOnClickListener(this);
        rootView.findViewById(Ids.btn_clean_nozzle).setOnClickListener(this);
        rootView.findViewById(Ids.btn_calibration).setOnClickListener(this);
        rootView.findViewById(Ids.btn_jog_mode).setOnClickListener(this);
        rootView.findViewById(Ids.btn_z_offset).setOnClickListener(this);
        rootView.findViewById(Ids.btn_others).setOnClickListener(this);

        return rootView;
    }

    /**
     * Returns this so it can be chained onto the constructor, as the portrait container does.
     */
    public MaintainListFragment setContainer(int id, boolean embed) {
        containerId = id;
        embedded = embed;

        return this;
    }

    /**
     * Uses rootView, so it only works after onCreateView has run; the root layout is toggled too.
     */
    public void setButtonsEnabled(boolean enabled) {
        rootView.findViewById(Ids.btn_load_filament).setEnabled(enabled);
        rootView.findViewById(Ids.btn_unload_filament).setEnabled(enabled);
        rootView.findViewById(Ids.btn_clean_nozzle).setEnabled(enabled);
        rootView.findViewById(Ids.btn_calibration).setEnabled(enabled);
        rootView.findViewById(Ids.btn_jog_mode).setEnabled(enabled);
        rootView.findViewById(Ids.btn_z_offset).setEnabled(enabled);
        rootView.findViewById(Ids.btn_others).setEnabled(enabled);
        rootView.findViewById(Ids.root_layout).setEnabled(enabled);
    }

    private void showDetail(Fragment fragment, String tag) {
        // Embedded mode adds the page above the list so the list stays under it; otherwise the
        // page replaces the container's current content.
        if (embedded) {
            addFragment(containerId, fragment, tag, true);
        } else {
            replaceFragment(containerId, fragment, tag, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Default title, kept only when the clicked id matches no button.
        String title = getStringSafe(Strings.title_maintenance);

        // Buttons are updated before the page is created, even for an unknown id.
        updateButtons(v);

        BaseMaintenanceFragment fragment;
        String tag;

        if (v.getId() == Ids.btn_load_filament) {
            fragment = new LoadFilamentFragment();
            // The class name also serves as the fragment tag.
            tag = LoadFilamentFragment.class.getName();
            title = getStringSafe(Strings.button_load_filament);
        } else if (v.getId() == Ids.btn_unload_filament) {
            fragment = new UnloadFilamentFragment();
            tag = UnloadFilamentFragment.class.getName();
            title = getStringSafe(Strings.button_unload_filament);
        } else if (v.getId() == Ids.btn_clean_nozzle) {
            fragment = new CleanNozzleFragment();
            tag = CleanNozzleFragment.class.getName();
            title = getStringSafe(Strings.button_clean_nozzle);
        } else if (v.getId() == Ids.btn_calibration) {
            // The printer type string is compared exactly against two names; a null printer or any
            // other type falls through to the standard calibration page.
            if (QueryDispatcher.getPrinter() != null &&
                    ("da Vinci nano".equals(QueryDispatcher.getPrinter().printerType) || "da Vinci nano w".equals(QueryDispatcher.getPrinter().printerType))) {
                fragment = new CalibrateNanoFragment();
                tag = CalibrateNanoFragment.class.getName();
            } else {
                fragment = new CalibrateFragment();
                tag = CalibrateFragment.class.getName();
            }
            title = getStringSafe(Strings.button_calibrate);
        } else if (v.getId() == Ids.btn_jog_mode) {
            fragment = new JogModeFragment();
            tag = JogModeFragment.class.getName();
            title = getStringSafe(Strings.button_jog_mode);
        } else if (v.getId() == Ids.btn_z_offset) {
            fragment = new ZOffsetFragment();
            tag = ZOffsetFragment.class.getName();
            title = getStringSafe(Strings.button_z_offset);
        } else if (v.getId() == Ids.btn_others) {
            fragment = new OtherMaintenanceFragment();
            tag = OtherMaintenanceFragment.class.getName();
            title = getStringSafe(Strings.button_others);
        } else {
            // unknown button: no detail page, but the title is still reset
            fragment = null;
            tag = null;
        }

        if (fragment != null) {
            showDetail(fragment, tag);
        }

        // If the activity is not an AppCompatActivity or has no action bar, the exception is
        // swallowed and the title stays unchanged.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            // just do not set custom title
        }
    }
}
