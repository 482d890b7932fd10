package com.telredex.phonedrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, on the storage folder given by -Dstorage, writes a
 * screenshot of what it shows to -Dscreenshot, then keeps the main looper running for -Dseconds
 * so that the web server answers from another shell. Robolectric is the app's host here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        // The "storage" property is required; without it the File constructor gets null and
        // throws.
        File storage = new File(System.getProperty("storage")).getAbsoluteFile();
        storage.mkdirs();
        // Both the storage folder and the public folder point at the same folder, so the app sees
        // only it.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted while starting, so any activity it started is recorded
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The system would show an activity that the app started, such as the intro.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the intro is brought up in place of the main activity; any other started activity
        // is ignored.
        if (started != null && IntroActivity.class.getName().equals(started.getComponent().getClassName())) {
            activity = Robolectric.buildActivity(IntroActivity.class, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view's layout; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Started on " + storage + ", screenshot in " + System.getProperty("screenshot"));

        // "seconds" is whole seconds, for example 60 gives an end 60000 ms from now.
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("seconds")) * 1000;
        while (System.currentTimeMillis() < end) {
            // Each pass runs what other threads posted to the main looper, which nothing else
            // would run in this test. The sleep keeps the loop from spinning.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
