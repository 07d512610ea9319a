/*
 * Uses RadioHost for every system step. It prints the toolbar title and each laid-out row's title
 * and description, and plays the first row for five simulated seconds. It then prints the control
 * bar and renders the decor view into a PNG. NATIVE graphics mode and the fixed
 * w360dp-h640dp-xhdpi qualifiers give the drawing real pixels at a fixed size.
 */
package com.mivorio.dev137436.app215343;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the system would, from the manifest's MAIN/LAUNCHER activity, taps the first
 * station, prints what the screen shows and writes target/radio-screen.png. Not a test (surefire's
 * default includes leave it out): run it with the README's start command, which first starts the
 * station stand-in (stubs/StationServer.java) on localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RadioLauncher {

    @Test
    public void launch() throws Exception {
        RadioHost host = new RadioHost();
        Activity activity = host.launch();
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        host.layout();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Lists only the rows laid out as children, so stations below the fold of the configured
        // screen are not printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("Station " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.item_description)).getText());
        }

        host.row(0).performClick();
        // run delivers the service starts the tap queued, so playback actually begins.
        host.run();
        // Five seconds of playing
        for (int i = 0; i < 5; i++) {
            // Each idleFor moves the main looper's clock on by one second and runs the updates
            // posted in that time; run then handles any service starts they caused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.run();
        }
        System.out.println("Control bar: " + host.text(R.id.track_title) + " | " + host.text(R.id.time_current));

        // Laid out again so the decor's size and children match the playing state before drawing.
        View decor = host.layout();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory. The target directory must
        // already exist, or FileOutputStream throws.
        File png = new File("target/radio-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
