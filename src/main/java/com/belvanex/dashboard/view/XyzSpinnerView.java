package com.belvanex.dashboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports when its list opens and closes. It counts as open from the tap that
 * shows the list until an entry is picked from it or the window gets the focus back.
 */
public class XyzSpinnerView extends Spinner {

    private SpinnerEventsListener spinnerEventsListener;
    private boolean opened = false;

    public XyzSpinnerView(Context context) {
        super(context);
    }

    public XyzSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XyzSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
        this.spinnerEventsListener = spinnerEventsListener;
    }

    public boolean isOpened() {
        return opened;
    }

    @Override
    public boolean performClick() {
        opened = true;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    /**
     * The open list hands the picked entry over through this method before it closes.
     */
    @Override
    public void setSelection(int position) {
        if (opened) {
            performClosedEvent();
        }
        super.setSelection(position);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (opened && hasWindowFocus) {
            performClosedEvent();
        }
    }

    private void performClosedEvent() {
        opened = false;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onSpinnerClosed(this);
        }
    }

    public interface SpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);
    }
}
