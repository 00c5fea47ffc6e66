/*
 * Fixes the orientation of every subclass in onCreate from the landscape_only boolean resource:
 * true gives landscape that the user can flip, false gives fixed portrait.
 */
package com.belvanex.xyzapp.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OrientationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean landscape = getResources().getBoolean(R.bool.landscape_only);
        int orientation;
        if(landscape)
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        else
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        setRequestedOrientation(orientation);
    }
}
