/*
 * Shows each entry of the states array as one TimelineView in a RecyclerView. The item count
 * follows the array length, and entries are read at bind time, so changes written into the array
 * appear once the caller notifies. onCreateViewHolder builds and sizes each view in code, and
 * onBindViewHolder sets its colours and icon from the state at that position.
 */
package com.belvanex.dashboard.view;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.belvanex.dashboard.AppResources;

/**
 * One timeline marker per step of a maintenance job. getStates hands out the adapter's own array:
 * callers write the states into it (0 = upcoming, 1 = current, 2 = done) and then notify.
 */
public class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepViewHolder> {

    /**
     * The same array the caller passed in and reads back through getStates; its length fixes the
     * number of steps.
     */
    private int[] states;

    public StepsAdapter(int[] states) {
        this.states = states;
    }

    public int[] getStates() {
        return states;
    }

    @Override
    public int getItemCount() {
        return states.length;
    }

    @Override
    public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TimelineView indicator = new TimelineView(parent.getContext());
        indicator.setId(AppResources.Ids.step_indicator);
        // The steps share the list's width; before the first layout a fixed size is used.
        int height = (int) (48 * parent.getResources().getDisplayMetrics().density);
        // The list width is split evenly: a 600 px list with 4 steps gives 150 px per step. The
        // width is fixed when the holder is created, so a recycled holder keeps it after the list
        // is resized.
        int width = parent.getWidth() > 0 ? parent.getWidth() / getItemCount() : height;
        indicator.setLayoutParams(new RecyclerView.LayoutParams(width, height));
        return new StepViewHolder(indicator);
    }

    @Override
    public void onBindViewHolder(StepViewHolder holder, int position) {
        TimelineView indicator = holder.indicator;
        int color;
        switch (states[position]) {
            case 2:
                color = ContextCompat.getColor(indicator.getContext(), AppResources.Colors.xyzStateDone);
                indicator.setMarkerIcon(ContextCompat.getDrawable(indicator.getContext(), AppResources.Drawables.step_ok));
                break;
            case 1:
                color = ContextCompat.getColor(indicator.getContext(), AppResources.Colors.xyzStateInProgress);
                // Holders are reused, so the icon is cleared here and in the default branch;
                // otherwise a recycled view could keep a done step's check icon.
                indicator.setMarkerIcon(null);
                break;
            default:
                color = ContextCompat.getColor(indicator.getContext(), AppResources.Colors.xyzStatePrepare);
                indicator.setMarkerIcon(null);
                break;
        }
        // Marker and line get the same colour in every state.
        indicator.setMarkerTintColor(color);
        indicator.setLineTintColor(color);
    }

    public static class StepViewHolder extends RecyclerView.ViewHolder {
        public TimelineView indicator;

        public StepViewHolder(TimelineView itemView) {
            super(itemView);
            indicator = itemView;
        }
    }
}
