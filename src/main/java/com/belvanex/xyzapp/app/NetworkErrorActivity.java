/*
 * Base activity for screens with a network error panel. Subclasses call initNetworkErrorView after
 * their layout is set; checkNetwork then shows the panel when no network is available and returns
 * availability.
 */
package com.belvanex.xyzapp.app;

import android.view.View;
import android.widget.LinearLayout;

import com.belvanex.xyzapp.webapi.NetworkStatus;

public class NetworkErrorActivity extends ToolbarActivity {
    protected LinearLayout networkErrorView;

    protected void setNetworkErrorVisible(boolean visible) {
        networkErrorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected boolean checkNetwork() {
        boolean networkAvailable = new NetworkStatus(this).isNetworkAvailable();
        setNetworkErrorVisible(networkAvailable? false : true);
        return networkAvailable;
    }

    protected void initNetworkErrorView() {
        networkErrorView = (LinearLayout) findViewById(R.id.networkError);
    }
}
