/*
 * Stores the application context statically in onCreate so PrinterManager can use it;
 * getAppContext returns null before that.
 */
package com.belvanex;

import android.app.Application;
import android.content.Context;

public class XyzApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
