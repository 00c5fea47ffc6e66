/*
 * Hosts the portrait maintenance screen, where the list and its detail pages share one container.
 */
package com.belvanex.dashboard.fragment.maintenance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.dashboard.AppResources.Ids;
import com.belvanex.dashboard.AppResources.Layouts;
import com.belvanex.dashboard.fragment.TransactionFragment;

public class MaintainContainerPortrait extends TransactionFragment {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.container_maintain_portrait, container, false);

        // Embedding is on, so detail pages are added on top of this list in the same container
        // instead of replacing it.
        MaintainListFragment maintainListFragment = new MaintainListFragment()
                .setContainer(Ids.container_maintain_portrait, true);

        // The list is placed into the container with its class name as the tag.
        replaceFragment(Ids.container_maintain_portrait, maintainListFragment,
                maintainListFragment.getClass().getName(), false);

        return rootView;
    }
}
