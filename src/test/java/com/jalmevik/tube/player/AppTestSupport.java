package com.jalmevik.tube.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.media_controller.MusicPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would and lets its main looper and background threads run.
 */
public class AppTestSupport {

    /** The player service that the last startApp started. */
    public static MusicPlayerService service;

    /**
     * Sets the SIM country (null for none), starts MainActivity through its whole setup and, as
     * Android does, the player service that it asks for.
     */
    public static MainActivity startApp(String simCountry) {
        Context app = RuntimeEnvironment.getApplication();
        if (simCountry != null) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        service = Robolectric.buildService(MusicPlayerService.class, started).create().startCommand(0, 1).get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, giving background threads time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        if (!waitFor(condition, 10000)) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** As waitFor, for at most the given milliseconds; returns false when the time ran out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Lets time pass as the host does: the main looper runs and a frame is drawn every 16 ms. */
    public static void settle(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    /**
     * As startApp, with the intent that starts MainActivity (such as another app's ACTION_VIEW);
     * gives the activity's controller, which delivers later intents to it.
     */
    public static ActivityController<MainActivity> startApp(String simCountry, Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        if (simCountry != null) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent started = shadowOf(controller.get()).getNextStartedService();
        service = Robolectric.buildService(MusicPlayerService.class, started).create().startCommand(0, 1).get();
        idle();
        return controller;
    }

    /** Clicks the drawer item with that name, as the user switches screens. */
    public static void openScreen(MainActivity activity, String name) {
        ViewGroup drawer = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView label = drawer.getChildAt(i).findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
            if (label != null && label.getText().toString().equals(name)) {
                drawer.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + name);
    }
}
