/*
 * Base activity for toolbar screens, built on the orientation lock. It swaps screens into the
 * container with a fade. It sets up a toolbar whose navigation icon acts as back, with or without
 * the search bar. It opens the model search screen.
 */
package com.belvanex.xyzapp.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belvanex.xyzapp.app.search.SearchModelActivity;

public class ToolbarActivity extends OrientationActivity {
    protected TextView toolbarTitle;
    protected Toolbar toolbar;
    /**
     * A null fragment is a no-op. The id string passed as name is used only when addToBackStack is
     * true.
     */
    protected void showFragment(Fragment fragment, String name, boolean addToBackStack) {
        if(fragment == null)
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.container, fragment);

        if(addToBackStack)
            transaction.addToBackStack(name);
        // a failed commit is retried once
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // The retry builds a fresh transaction with the same steps, because the one that threw
            // can't be committed again. commitAllowingStateLoss lets it go through after state is
            // saved, so the change may be lost on restore.
            try {
                FragmentTransaction retry = getSupportFragmentManager().beginTransaction();
                retry.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                retry.replace(R.id.container, fragment);
                if(addToBackStack)
                    retry.addToBackStack(name);
                retry.commitAllowingStateLoss();
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Same as initToolbar, except that false hides the search bar.
     */
    protected void initToolbarWithSearch(boolean showSearch) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(!showSearch)
            toolbar.findViewById(R.id.search_bar).setVisibility(View.GONE);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    /**
     * Opens the search screen on top of the current one; nothing is finished.
     */
    protected void openSearch() {
        Intent intent = new Intent(this, SearchModelActivity.class);
        startActivity(intent);
    }
}
