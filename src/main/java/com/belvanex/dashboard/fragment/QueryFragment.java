/*
 * Registers the fragment with the shared QueryDispatcher as a query listener in onCreate and
 * removes it in onDestroy. getAppManager returns null until onCreate has run.
 */
package com.belvanex.dashboard.fragment;

import android.os.Bundle;

import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.service.listener.OnQueryListener;

public abstract class QueryFragment extends BaseFragment implements OnQueryListener {
    private QueryDispatcher appManager;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        this.appManager = QueryDispatcher.getInstance();
        this.appManager.addListener( this );
    }

    public QueryDispatcher getAppManager() {
        return this.appManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.appManager.removeListener( this );
    }
}
