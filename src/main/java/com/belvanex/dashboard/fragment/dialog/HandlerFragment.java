/*
 * Dialog fragment base that creates a Handler in onCreate, bound to the Looper of the thread
 * running onCreate.
 */
package com.belvanex.dashboard.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

public class HandlerFragment extends DialogFragment {

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }


}
