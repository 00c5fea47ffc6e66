/*
 * Hosts the landscape maintenance screen. It inflates a layout that already holds the list
 * fragment, then points that list at the landscape container with embedding off, so each detail
 * page replaces the previous one there.
 */
package com.belvanex.dashboard.fragment.maintenance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.dashboard.AppResources.Ids;
import com.belvanex.dashboard.AppResources.Layouts;
import com.belvanex.dashboard.fragment.TransactionFragment;

public class MaintainContainerLandscape extends TransactionFragment {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.container_maintain_landscape, container, false);

        ((MaintainListFragment) getChildFragmentManager().findFragmentById(Ids.fragment_maintain_list_landscape))
                .setContainer(Ids.container_maintain_landscape, false);

        return rootView;
    }
}
