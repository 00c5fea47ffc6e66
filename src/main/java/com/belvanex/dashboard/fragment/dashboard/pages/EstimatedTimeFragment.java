/*
 * Shows a task's estimated time as hours and minutes in one text view, refreshed from each
 * QueryResult given to onReceive. A dash placeholder appears when the value is zero, too large or
 * unreadable.
 */
package com.belvanex.dashboard.fragment.dashboard.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.dashboard.AppResources.Ids;
import com.belvanex.dashboard.AppResources.Layouts;
import com.belvanex.dashboard.fragment.QueryFragment;
import com.belvanex.service.exector.result.QueryResult;

public class EstimatedTimeFragment extends QueryFragment {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.block_estimated_time, container, false);
        return rootView;
    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onReceive(QueryResult result) {
        // A null result keeps whatever text is already shown.
        if (result == null) {
            return;
        }

        String estimatedTime;

        try {
            // Values above 100000 or exactly 0 show the placeholder; 90 passes and becomes
            // "1h:30m" below, while 100001 does not.
            if (result.getTaskEstimatedTime() > 100000 || result.getTaskEstimatedTime() == 0) {
                estimatedTime = "--h:--m";
            } else {
                estimatedTime = result.getTaskEstimatedTime() / 60 + "h:" +
                        result.getTaskEstimatedTime() % 60 + "m";
            }
        } catch (NullPointerException e) {
            // A NullPointerException while reading the time is logged and replaced by the
            // placeholder.
            e.printStackTrace();
            estimatedTime = "--h:--m";
        }

        ((TextView) rootView.findViewById(Ids.estimatedTimeText)).setText(estimatedTime);
    }

    @Override
    public void onError(Exception ex) {

    }

    @Override
    public void onFinish() {

    }
}
