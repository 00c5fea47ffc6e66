/*
 * Maps service exceptions to localized messages and makes resource lookups and handler posts do
 * nothing once the fragment is detached. The handler is created in onCreate, so postToHandler must
 * not be called before then.
 */
package com.belvanex.dashboard.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.belvanex.dashboard.AppResources;
import com.belvanex.service.exception.BusyException;

import java.io.IOException;

public class BaseFragment extends Fragment {
    private Handler handler;

    protected String getErrorMessage(Exception e) {
        if(e instanceof BusyException)
            return getStringSafe(AppResources.Strings.error_machine_busy);
        else if (e instanceof IOException)
            return getStringSafe(AppResources.Strings.message_network_io_error);

        return getStringSafe(AppResources.Strings.message_printer_unknown_error);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        handler = new Handler();
    }

    protected void postToHandler( Runnable runnable ) {
        if ( !isAdded() )
            return;

        handler.post( runnable );
    }

    /**
     * Returns null when the fragment is not added, so any message built through this helper can be
     * null.
     */
    protected String getStringSafe( int resId ) {
        if ( !isAdded() )
            return null;

        return getString( resId );
    }

}
