/*
 * Starts the main activity under Robolectric, checks its title and the last URL its web view
 * loaded, and prints both. It then draws the whole window at 480 by 800 pixels into a bitmap and
 * saves it as a PNG; native graphics mode is what gives that drawing real pixels.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start; also the README's start command, which prints and saves what it shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlitteActivityTest extends AppTestBase {

    @Test
    public void startShowsFirstTab() throws Exception {
        SlitteActivity activity = start(SlitteActivity.class, null);
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("SlitteActivity shows \"" + activity.getTitle() + "\" at " + url);
        assertEquals("Home", activity.getTitle());
        assertEquals("https://chayns.net/60021-08155/tapp/1", url);

        View screen = activity.getWindow().getDecorView();
        // The decor view has no size until it is measured and laid out, so skipping these two
        // steps leaves the bitmap blank.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // no target folder exists there.
        try (FileOutputStream out = new FileOutputStream(new File("target", "SlitteActivity.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
