/*
 * Shows the task's completion percentage in one text view of the printing-progress block,
 * refreshed from each QueryResult passed to onReceive; the remaining query callbacks are empty.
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

public class PrintProgressFragment extends QueryFragment {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.block_printing_progress, container, false);
        return rootView;
    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onReceive(QueryResult result) {
        // A null result leaves the last shown percentage in place.
        if (result == null) {
            return;
        }

        String percentage;

        try {
            // The value is printed as it is with a percent sign, so 42 becomes "42%"; no rounding
            // or clamping is applied here.
            percentage = result.getTaskPercentage() + "%";
        } catch (NullPointerException e) {
            // A failure to read the value shows "0%".
            e.printStackTrace();
            percentage = "0%";
        }

        ((TextView) rootView.findViewById(Ids.printProgressText)).setText(percentage);
    }

    @Override
    public void onError(Exception ex) {

    }

    @Override
    public void onFinish() {

    }
}
