package com.belvanex.dashboard.fragment.maintenance;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.belvanex.PrinterManager;
import com.belvanex.dashboard.AppResources.Colors;
import com.belvanex.dashboard.AppResources.Drawables;
import com.belvanex.dashboard.AppResources.Ids;
import com.belvanex.dashboard.MaintenanceActivity;
import com.belvanex.dashboard.QueryDispatcher;
import com.belvanex.dashboard.fragment.BaseFragment;
import com.belvanex.dashboard.view.StepsAdapter;
import com.belvanex.dashboard.view.TimelineView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for maintenance pages: binds a printer manager on create and resume, releases it on pause, and
 * animates a step timeline.
 */
public abstract class BaseMaintenanceFragment extends BaseFragment implements View.OnClickListener
{
    public PrinterManager controller;

    /**
     * Blends the two ARGB colours over 500 ms, starting slow and speeding up.
     */
    private ValueAnimator createColorAnimator(int colorFrom, int colorTo, ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(500);
        colorAnimation.setInterpolator(new AccelerateInterpolator());
        colorAnimation.addUpdateListener(listener);
        return colorAnimation;
    }

    private View stepView(RecyclerView view, int position) {
        RecyclerView.ViewHolder holder = position < 0 ? null : view.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // The manager is released and then fetched again before it is bound to the current
        // printer; onPause releases it as well, so each page binds on create and resume and
        // releases on pause.
        controller = QueryDispatcher.getInstance().getPrinterManager();
        controller.release();
        controller = QueryDispatcher.getInstance().getPrinterManager();
        controller.setConnectPrinter(QueryDispatcher.getPrinter());
    }

    protected void animateStep(final RecyclerView view, int step) {
        if (!isAdded()) {
            return;
        }

        // step states: 0 = upcoming, 1 = current, 2 = done
        if (view.getAdapter() instanceof StepsAdapter) {
            // States are written into the adapter's own array. With step 2 of 4 steps it becomes
            // [2, 2, 1, 0].
            int[] states = ((StepsAdapter) view.getAdapter()).getStates();

            for (int i = 0; i < states.length; i++) {
                if (i > step) {
                    states[i] = 0;
                } else if (i < step) {
                    states[i] = 2;
                } else {
                    states[i] = 1;
                }
            }
        }

        int black = ContextCompat.getColor(getContext(), Colors.xyzStatePrepare);
        int blue = ContextCompat.getColor(getContext(), Colors.xyzStateInProgress);
        int green = ContextCompat.getColor(getContext(), Colors.xyzStateDone);

        // For step 0 there is no previous child, so only the current step animates. Indexes count
        // are adapter positions.
        final View prevStepView = stepView(view, step - 1);
        ValueAnimator prevAnim = null;
        final View currentStepView = stepView(view, step);
        ValueAnimator currentAnim = null;

        if (prevStepView != null) {
            final TimelineView indicator = (TimelineView) prevStepView.findViewById(Ids.step_indicator);
            prevAnim = createColorAnimator(blue, green, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    indicator.setMarkerIcon(ContextCompat.getDrawable(getContext(), Drawables.step_ok));
                    indicator.setMarkerTintColor((Integer) animator.getAnimatedValue());
                    indicator.setLineTintColor((Integer) animator.getAnimatedValue());
                }
            });
        }

        if (currentStepView != null) {
            final TimelineView indicator = (TimelineView) currentStepView.findViewById(Ids.step_indicator);
            currentAnim = createColorAnimator(black, blue, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    indicator.setMarkerTintColor((Integer) animator.getAnimatedValue());
                    indicator.setLineTintColor((Integer) animator.getAnimatedValue());
                }
            });
        }

        AnimatorSet set = new AnimatorSet();
        // The previous step fades blue to green, then the current step fades black to blue, one
        // after the other, about 1000 ms in total.
        // A step with no row on screen has no animator and is left out.
        List<Animator> steps = new ArrayList<>();
        if (prevAnim != null) {
            steps.add(prevAnim);
        }
        if (currentAnim != null) {
            steps.add(currentAnim);
        }
        set.playSequentially(steps);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs only after the whole sequence ends, not after each animator.
                view.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        set.start();
    }

    /**
     * Every step starts as 0, upcoming.
     */
    protected int[] newStateArray(int size) {
        int[] arr = new int[size];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = 0;
        }
        return arr;
    }

    @Override
    public void onPause() {
        // Back navigation is allowed again whenever the page leaves the foreground.
        if (getActivity() instanceof MaintenanceActivity) {
            ((MaintenanceActivity) getActivity()).setBackAllowed(true);
        }
        super.onPause();

        // Released after super.onPause, matching the binding done in onCreate and onResume.
        controller.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller = QueryDispatcher.getInstance().getPrinterManager();
        controller.setConnectPrinter(QueryDispatcher.getPrinter());
    }
}
