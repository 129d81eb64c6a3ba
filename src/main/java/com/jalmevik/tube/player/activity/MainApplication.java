/*
 * Runs once at application start to configure the shared image loader, initialise the API client
 * and turn debug logging off. It also supplies the analytics tracking id read by the base
 * application.
 */
package com.jalmevik.tube.player.activity;

import android.graphics.Bitmap;

import com.norledor.base.application.BaseApplication;
import com.norledor.base.utils.Logger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.api.AppClientManager;

/**
 * Application class: sets up the image loader, the API client and logging.
 */
public class MainApplication extends BaseApplication {

    /**
     * Called when the application is starting, before any activity, service, or receiver objects (excluding content providers) have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The image loader and API client are set up before debug logging is turned off.
        initImageLoader();
        AppClientManager.getInstance().initClient();
        Logger.debugEnabled = false;
    }

    private void initImageLoader() {
        // Clears any earlier loader state so the init below applies this configuration.
        ImageLoader.getInstance().destroy();

        // Images are cached in memory and on disk, and ic_song is shown while loading, for an
        // empty URI and on failure. RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageForEmptyUri(R.drawable.ic_song)
                .showImageOnFail(R.drawable.ic_song)
                .showImageOnLoading(R.drawable.ic_song)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // LIFO loads the most recently requested images first. Disk cache files are named by MD5,
        // and only one size of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Gets the tracking ID.
     */
    @Override
    public String getTrackingId() {
        return "UA-XXXXXXXX-X";
    }
}
