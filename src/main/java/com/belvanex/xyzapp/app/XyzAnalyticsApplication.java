/*
 * Application class that sets up Firebase analytics for the static logEvent, restores the stored
 * session before any screen reads it, and manages SyncDataService. A lifecycle counter stops the
 * sync service when the last activity is destroyed. Below Android O, onCreate also starts the
 * service if it is not already running. logEvent depends on onCreate having set analytics.
 */
package com.belvanex.xyzapp.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvanex.XyzApplication;
import com.belvanex.xyzapp.service.SyncDataService;
import com.belvanex.xyzapp.util.SessionStore;

import java.util.List;

public class XyzAnalyticsApplication extends XyzApplication {
    private final String tag = "XyzAnalyticsApplication";
    private static FirebaseAnalytics analytics;
    public XyzAnalyticsApplication() {
        super();
    }

    /**
     * analytics is set only in onCreate, so this must not run before the application is created.
     */
    public static void logEvent(String eventName, Bundle bundle) {
        analytics.logEvent(eventName, bundle);
    }


    /**
     * Matches the fully qualified class name against each running service reported by
     * ActivityManager and returns true on the first match; an empty list gives false.
     */
    public static boolean isServiceRunning(Context context, Class<?> classNm) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

        for(ActivityManager.RunningServiceInfo service : rs) {
            if (classNm.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Count of activities created minus those destroyed; it returns to 0 when no activity remains.
     */
    private int activityCount = 0;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks
        = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activityCount++;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Example: opening the main and login screens makes the count 2; destroying both
            // brings it to 0 and stops the sync service.
            activityCount--;
            if (activityCount == 0) {
                // app is finished
                Intent intent = new Intent(XyzAnalyticsApplication.this, SyncDataService.class);
                stopService(intent);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // A restarted process brings back the persisted session before any screen reads it.
        new SessionStore(this);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Only on versions before Android O does application start launch the sync service; the
        // running check keeps a service from an earlier start from being started again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!isServiceRunning(this, SyncDataService.class))
                startService(new Intent(this, SyncDataService.class));
        }
    }
}
