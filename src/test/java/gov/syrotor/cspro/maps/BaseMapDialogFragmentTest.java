/*
 * Checks the base map dialog: each of its three choices shows its label with an image above it,
 * reports its map type to the target fragment and dismisses the dialog, while showing it with no
 * target fragment fails.
 */
package gov.syrotor.cspro.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Fragment;
import android.widget.TextView;

import gov.syrotor.cspro.csentry.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseMapDialogFragmentTest {

    /**
     * Public and static with a default constructor, as the framework needs to re-create fragments;
     * it records every reported map type in order.
     */
    public static class MapFragment extends Fragment implements BaseMapDialogFragment.BaseMapDialogListener {
        final List<Integer> chosen = new ArrayList<Integer>();

        @Override
        public void onMapChosen(int mapType) {
            chosen.add(mapType);
        }
    }

    @Test
    public void eachImageReportsItsMapTypeAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapFragment target = new MapFragment();
        // commitNow attaches the target at once, so it can serve as the dialog's target.
        activity.getFragmentManager().beginTransaction().add(target, "map").commitNow();

        int[] images = { R.id.image_map_normal, R.id.image_map_hybrid, R.id.image_map_satellite };
        int[] words = { R.string.base_map_normal, R.string.base_map_hybrid, R.string.base_map_satellite };
        for (int i = 0; i < images.length; i++) {
            // A new dialog each round, since each click dismisses the one shown.
            BaseMapDialogFragment dialog = BaseMapDialogFragment.newInstance();
            dialog.setTargetFragment(target, 0);
            dialog.show(activity.getFragmentManager(), "dialog");
            // Runs the show transaction now, so getDialog returns the live dialog.
            activity.getFragmentManager().executePendingTransactions();
            assertTrue(dialog.getDialog().isShowing());

            TextView choice = dialog.getDialog().findViewById(images[i]);
            assertEquals(activity.getString(words[i]), choice.getText().toString());
            // Index 1 is the top compound drawable, the image above the label.
            assertTrue(choice.getCompoundDrawables()[1].getIntrinsicHeight() > 0);
            choice.performClick();
            activity.getFragmentManager().executePendingTransactions();
            assertFalse(dialog.isAdded());
        }
        // Normal, hybrid and satellite report 1, 2 and 3, in that order.
        assertEquals(List.of(1, 2, 3), target.chosen);
    }

    @Test
    public void failsAtOnceWithoutATargetFragment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            BaseMapDialogFragment.newInstance().show(activity.getFragmentManager(), "dialog");
            // The failure surfaces by the time pending transactions run, with a message starting
            // "Must set target fragment".
            activity.getFragmentManager().executePendingTransactions();
            fail("shown without a target fragment");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Must set target fragment"));
        }
    }
}
