/*
 * Dialog fragment base that, on creation, removes the dialog title and applies AppTheme for
 * subclasses.
 */
package com.belvanex.xyzapp.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

public class ThemedFragment extends DialogFragment {
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
        handler = new Handler();
    }
}
