package com.jalmevik.tube.player.activity;

import android.graphics.Bitmap;

import com.norledor.base.application.BaseApplication;
import com.norledor.base.utils.Logger;
import com.c.a.a.a.b.c;
import com.c.a.b.a.d;
import com.c.a.b.a.g;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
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
        initImageLoader();
        AppClientManager.getInstance().initClient();
        // Turns debug logging off for the whole app once setup is done.
        Logger.debugEnabled = false;
    }

    private void initImageLoader() {
        d_2.a().c();

        // The same ic_song drawable is passed to all three image setters.
        c_2 options = new c_2.a_2()
                .a(true)
                .b(true)
                .c(true)
                .b(R.drawable.ic_song)
                .c(R.drawable.ic_song)
                .a(R.drawable.ic_song)
                .a(d.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .a();

        e_2 config = new e_2.a_2(getApplicationContext())
                .a(3)
                .a()
                .a(new c())
                .a(g.LIFO)
                .b()
                .a(options)
                .c();

        d_2.a().a(config);
    }

    /**
     * Gets the tracking ID.
     */
    @Override
    public String getTrackingId() {
        // Returned to the base application as the tracker id.
        return "UA-XXXXXXXX-X";
    }
}
