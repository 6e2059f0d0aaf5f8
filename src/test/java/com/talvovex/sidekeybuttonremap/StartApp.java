/*
 * Starts the app the way a launcher would and follows whichever activity each step hands over to.
 * Each hop reads the component class name from the intent just started, loads it with
 * Class.forName and builds it through a full Robolectric setup. The loop stops at the last
 * activity in the chain, which receives eight seconds of looper time before its decor view is
 * drawn. Native graphics mode and the fixed screen qualifiers make that drawing real pixels at a
 * known size.
 */
package com.talvovex.sidekeybuttonremap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example, not a test: does the host's part of starting the app. It launches the
 * manifest's launcher activity, follows the activity that it starts, lets the intro run and saves
 * a picture of the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher entry, getLaunchIntentForPackage returns null and
        // the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher is loaded by name so nothing here fixes which activity it is; asSubclass
        // throws ClassCastException if the class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so an activity that hands
        // over during onCreate has already recorded its intent.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Each pass replaces activity with the one just started and ends at the first activity
        // that starts nothing; a chain that loops back on itself would never end.
        while (next != null) {
            Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(started, next).setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Eight seconds of main-looper time let the intro's delayed steps and animations finish
        // before the screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, bounded by the 360 by 740 dp screen at
        // 2x density, 720 by 1480 pixels; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target folder makes the
        // stream fail with FileNotFoundException.
        File picture = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + picture);
    }
}
