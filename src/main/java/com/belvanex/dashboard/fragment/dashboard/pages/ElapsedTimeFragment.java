/*
 * Shows a task's elapsed time as hours and minutes in one text view, refreshed from each
 * QueryResult passed to onReceive; the other query callbacks do nothing.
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

public class ElapsedTimeFragment extends QueryFragment {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.block_elapsed_time, container, false);
        return rootView;
    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onReceive(QueryResult result) {
        // A null result leaves the previous text on screen.
        if (result == null) {
            return;
        }

        String elapsedTime;

        try {
            // The value is split as minutes, so 135 gives "2h:15m"; minutes are not padded, so 125
            // shows "2h:5m".
            elapsedTime = result.getTaskElapsedTime() / 60 + "h:" +
                    result.getTaskElapsedTime() % 60 + "m";
        } catch (NullPointerException e) {
            // A NullPointerException while reading the time is logged, and the dash placeholder is
            // shown instead.
            e.printStackTrace();
            elapsedTime = "--h:--m";
        }
        ((TextView) rootView.findViewById(Ids.elapsedTimeText)).setText(elapsedTime);
    }

    @Override
    public void onError(Exception ex) {

    }

    @Override
    public void onFinish() {

    }
}
