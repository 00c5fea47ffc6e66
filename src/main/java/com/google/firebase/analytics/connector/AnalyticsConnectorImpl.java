/*
 * Provides one shared AnalyticsConnector built around an AppMeasurement and created lazily under
 * the class lock. Registration refuses an origin that already has a listener, wraps the listener
 * in a c or e object for the origins "fiam" and "crash", and stores it in the concurrent listeners
 * map. logEvent forwards an event to AppMeasurement.logEventInternal only when all three b.a
 * checks return true.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.b;
import com.google.firebase.analytics.connector.internal.c;
import com.google.firebase.analytics.connector.internal.e;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
   /**
    * volatile lets the unlocked null check in getInstance see a fully constructed connector
    * published by another thread.
    */
   private static volatile AnalyticsConnector instance;
   private final AppMeasurement appMeasurement;
   final Map<String, Object> listeners;

   private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
      Preconditions.checkNotNull(appMeasurement);
      this.appMeasurement = appMeasurement;
      this.listeners = new ConcurrentHashMap<>();
   }

   public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
      Preconditions.checkNotNull(app);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(subscriber);
      Preconditions.checkNotNull(context.getApplicationContext());
      // Double-checked: the second test inside the lock stops two racing callers from each
      // building a connector.
      if(instance == null) {
         synchronized(AnalyticsConnectorImpl.class) {
            if(instance == null) {
               Bundle bundle = new Bundle(1);
               // Only when app.d() returns true does the bundle get dataCollectionDefaultEnabled
               // and a subscription to DataCollectionDefaultChange events get registered.
               if(app.d()) {
                  // Runnable::run delivers each event on the thread that publishes it. The handler
                  // takes the class lock before reading instance, so an event published from
                  // another thread waits until creation has assigned the connector, then passes
                  // the new enabled flag to appMeasurement.a.
                  subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                     boolean enabled = event.getPayload().enabled;
                     synchronized(AnalyticsConnectorImpl.class) {
                        ((AnalyticsConnectorImpl)instance).appMeasurement.a(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
               }

               instance = new AnalyticsConnectorImpl(AppMeasurement.a(context, bundle));
            }
         }
      }

      return instance;
   }

   private final boolean hasListener(String origin) {
      // An empty origin never counts as having a listener.
      return !origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null;
   }

   @Override
   public AnalyticsConnector.AnalyticsConnectorHandle registerAnalyticsConnectorListener(String origin, AnalyticsConnector.AnalyticsConnectorListener listener) {
      Preconditions.checkNotNull(listener);
      // Returns null in three cases: b.a(origin) returns false, the origin already has a listener,
      // or the origin is neither "fiam" nor "crash".
      if(b.a(origin)) {
         if(this.hasListener(origin)) {
            return null;
         } else {
            AppMeasurement measurement = this.appMeasurement;
            Object registered;
            if("fiam".equals(origin)) {
               registered = new c(measurement, listener);
            } else if("crash".equals(origin)) {
               registered = new e(measurement, listener);
            } else {
               registered = null;
            }

            if(registered != null) {
               this.listeners.put(origin, registered);
               // The anonymous handle adds no state and overrides nothing; the registration itself
               // lives only in the listeners map.
               return new AnalyticsConnector.AnalyticsConnectorHandle() {
               };
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   @Override
   public void logEvent(String origin, String name, Bundle params) {
      // A null params becomes an empty Bundle, so the checks and logEventInternal always receive a
      // Bundle. The three checks run left to right and stop at the first false one, and the event
      // is then dropped without notice.
      if(params == null) {
         params = new Bundle();
      }

      if(b.a(origin) && b.a(name, params) && b.a(origin, name, params)) {
         this.appMeasurement.logEventInternal(origin, name, params);
      }

   }
}
