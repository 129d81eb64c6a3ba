/*
 * Application base class that runs setup at process start. It keeps the application context in a
 * static field, configures the Universal Image Loader singleton with default display options, and
 * creates the SharedPreferencesHelper instance that other code reads through getInstance. It also
 * hands out Google Analytics trackers lazily, one per TrackerType, all built from the id the
 * subclass returns in getTrackingId.
 */
package com.norledor.base.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.norledor.base.R;
import com.norledor.base.utils.SharedPreferencesHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public abstract class BaseApplication extends Application {

    /**
     * Set in onCreate; null if read before the application has been created.
     */
    private static Context appContext;
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        initImageLoader();

        SharedPreferencesHelper.init(getApplicationContext());
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Every image shows the same placeholder while loading, on failure and for an empty URI.
     * RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory. LIFO processing
     * loads the most recently requested image first, and only one size per image is kept in the
     * memory cache.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageForEmptyUri(R.drawable.image_loader_default_bg)
                .showImageOnFail(R.drawable.image_loader_default_bg)
                .showImageOnLoading(R.drawable.image_loader_default_bg)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Synchronized so that two threads asking for the same type at once share one tracker instead
     * of creating two.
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
