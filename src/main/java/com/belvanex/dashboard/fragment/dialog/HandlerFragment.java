package com.belvanex.dashboard.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.f;

public class HandlerFragment extends f {

    private Handler handler;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Created with no arguments, so it posts to the looper of the thread that runs this
        // method.
        handler = new Handler();
    }


}
