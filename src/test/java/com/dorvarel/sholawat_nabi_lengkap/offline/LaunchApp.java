/*
 * Opens one screen through AppHost with its local server running, prints the screen's title and a
 * line per track, then draws the window into a bitmap and writes it as a PNG; the host is stopped
 * in the finally block whatever fails.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: the launcher, or the screen that -Dscreen
 * names. Prints what the screen shows and saves a screenshot under target/. Not part of the plain
 * test run: mvn test -Dtest=LaunchApp [-Dscreen=Audioplayer_1596785525_ee262dadd6]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "");
        if (name.isEmpty()) name = "Audioplayer_Main";
        AppHost host = new AppHost().serve();
        try {
            // The -Dscreen name is resolved within this package and must name an Activity, or the
            // lookup or asSubclass throws.
            Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            Activity activity = host.start(screen).get();
            AppHost.idle();
            System.out.println("Screen: " + activity.getTitle());
            // The cast throws for any screen that is not Audioplayer_Main or a subclass of it.
            Audioplayer_Main player = (Audioplayer_Main) activity;
            for (AudioItem item : player.items) {
                // Multi-line labels are flattened to one line by joining with " - ".
                System.out.println("  " + item.toString().replace("\n", " - ") + "  <" + item.url + ">");
            }
            View root = activity.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero size, so a window not yet measured still gets a
            // 1x1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a target directory must exist
            // there.
            File shot = new File("target/" + name + ".png");
            try (OutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + shot.getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
