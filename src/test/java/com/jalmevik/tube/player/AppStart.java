package com.jalmevik.tube.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.stub.MusicServiceStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: the host's part of starting the app, then a screenshot to
 * target/screenshot.png. Not a test; run it with -Dtest=AppStart [-Dsim=COUNTRY].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = MusicServiceStub.start(18080);
        try {
            String sim = System.getProperty("sim", "");
            MainActivity activity = AppTestSupport.startApp(sim.isEmpty() ? null : sim);
            AppTestSupport.settle(activity, 3000);
            screenshot(activity, "target/screenshot.png");
            // On the first start the drawer shows itself; a second shot after Back closes it.
            activity.onBackPressed();
            AppTestSupport.settle(activity, 1000);
            screenshot(activity, "target/screenshot-screen.png");
        } finally {
            server.stop(0);
        }
    }

    private static void screenshot(MainActivity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
