/*
 * Fragment counterpart of the network error base. initNetworkErrorView must get the inflated view
 * before checkNetwork or showNetworkError, because both change the panel's visibility.
 * checkNetwork also needs an attached activity.
 */
package com.belvanex.xyzapp.app;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.belvanex.xyzapp.webapi.NetworkStatus;

public class NetworkErrorFragment extends Fragment {
    protected LinearLayout networkErrorView;

    protected void setNetworkErrorVisible(boolean visible) {
        networkErrorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void initNetworkErrorView(View view) {
        networkErrorView = (LinearLayout) view.findViewById(R.id.networkError);
    }

    protected boolean checkNetwork() {
        boolean networkAvailable = (new NetworkStatus(getActivity().getApplicationContext())).isNetworkAvailable();
        setNetworkErrorVisible(networkAvailable? false : true);
        return networkAvailable;
    }

    /**
     * Shows the panel and always returns true.
     */
    protected boolean showNetworkError() {
        setNetworkErrorVisible(true);
        return true;
    }
}
