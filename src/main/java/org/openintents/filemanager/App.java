/*
 * Application subclass that installs MultiDex as soon as the base context is attached. In onCreate
 * it sets up Google Analytics with a dispatch period read from resources and stores itself in a
 * static field. getTracker creates one tracker on first use, with exception reporting, advertising
 * id collection and activity tracking enabled, and returns that same tracker afterwards.
 */
package org.openintents.filemanager;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.xzip.android.archiver.R;

/**
 * Main application object.
 */
public class App extends Application {
    private GoogleAnalytics analytics;
    private Tracker tracker;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
        // getInstance returns null until this line has run.
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two trackers.
     */
    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(getResources().getString(R.string.ga_trackingId));
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }
}
