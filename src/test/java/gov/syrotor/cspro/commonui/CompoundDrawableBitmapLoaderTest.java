/*
 * Checks that the loader scales an image file to fit the requested box while keeping its aspect
 * ratio, sets it on the chosen side of a TextView, clears one side without touching another, and
 * accepts a new load after a cleared one. Loads finish off the main thread, so each check first
 * waits with MainLooper.
 */
package gov.syrotor.cspro.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
import android.widget.TextView;

import gov.syrotor.cspro.MainLooper;
import gov.syrotor.cspro.commonui.CompoundDrawableBitmapLoader.DrawableSide;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompoundDrawableBitmapLoaderTest {

    @Test
    public void loadsAnImageScaledToFitIntoOneSide() throws Exception {
        File image = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TextView view = new TextView(activity);
        CompoundDrawableBitmapLoader loader = new CompoundDrawableBitmapLoader();

        loader.loadBitmap(activity.getResources(), image.getPath(), 100, 100, view, DrawableSide.TOP);
        MainLooper.idleUntil("the image", () -> view.getCompoundDrawables()[1] != null);
        // A 400x200 image into 100x100: the width limits, so the scale is 100/400 = 0.25 and the
        // result is 100x50. Compound drawables are indexed left, top, right, bottom, so TOP is
        // index 1 and left stays empty.
        assertEquals(new Rect(0, 0, 100, 50), view.getCompoundDrawables()[1].getBounds());
        assertNull(view.getCompoundDrawables()[0]);

        // Rewrites the same file, so the next load reads a 100x400 image.
        ImageIO.write(new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB), "png", image);
        loader.loadBitmap(activity.getResources(), image.getPath(), 60, 60, view, DrawableSide.RIGHT);
        MainLooper.idleUntil("the second image", () -> view.getCompoundDrawables()[2] != null);
        // Here the height limits: 60/400 = 0.15, so the width of 100 becomes 15.
        assertEquals(new Rect(0, 0, 15, 60), view.getCompoundDrawables()[2].getBounds());

        loader.clearBitmap(view, DrawableSide.TOP);
        assertNull(view.getCompoundDrawables()[1]);
        // Clearing TOP leaves the RIGHT drawable and its bounds in place.
        assertEquals(new Rect(0, 0, 15, 60), view.getCompoundDrawables()[2].getBounds());

        // A load cleared before it finished can be asked for again
        loader.loadBitmap(activity.getResources(), image.getPath(), 100, 100, view, DrawableSide.TOP);
        loader.clearBitmap(view, DrawableSide.TOP);
        loader.loadBitmap(activity.getResources(), image.getPath(), 100, 100, view, DrawableSide.TOP);
        MainLooper.idleUntil("the image loaded again", () -> view.getCompoundDrawables()[1] != null);
    }
}
