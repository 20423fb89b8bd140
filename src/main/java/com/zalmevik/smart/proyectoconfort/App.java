package com.zalmevik.smart.proyectoconfort;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: creates the analytics tracker once, which the activities reach through
 * tracker().
 */
public class App extends Application {

    private static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
    }

    public static Tracker tracker() {
        return mTracker;
    }
}
