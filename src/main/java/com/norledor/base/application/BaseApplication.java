package com.norledor.base.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.norledor.base.R;
import com.norledor.base.utils.SharedPreferencesHelper;
import com.c.a.a.a.b.c;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public abstract class BaseApplication extends Application {

    private static Context appContext;
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept as the application context so it outlives any activity.
        appContext = getApplicationContext();
        initImageLoader();

        // Must run here: SharedPreferencesHelper.getInstance returns null until init has been
        // called.
        SharedPreferencesHelper.init(getApplicationContext());
    }

    private void initImageLoader() {
        c_2 options = new c_2.a_2()
                .a(true)
                .b(true)
                .c(true)
                .b(R.drawable.image_loader_default_bg)
                .c(R.drawable.image_loader_default_bg)
                .a(R.drawable.image_loader_default_bg)
                .a(com.c.a.b.a.d.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .a();

        e_2 configuration = new e_2.a_2(getApplicationContext())
                .a(3)
                .a()
                .a(new c())
                .a(com.c.a.b.a.g.LIFO)
                .b()
                .a(options)
                .c();
        d_2.a().a(configuration);
    }

    /**
     * Creates one tracker per type on first request and caches it. Every type uses the same
     * getTrackingId value. Synchronized so that two threads cannot create two trackers for one
     * type.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {

            Tracker t = GoogleAnalytics.getInstance(this).newTracker(getTrackingId());

            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    public abstract String getTrackingId();

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerType {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }
}
