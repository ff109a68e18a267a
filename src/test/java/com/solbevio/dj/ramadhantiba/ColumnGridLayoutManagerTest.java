/*
 * Checks the span count ColumnGridLayoutManager settles on for a full-screen RecyclerView that
 * prefers 3 columns, under two Robolectric screen configurations. Both tests share
 * laidOutSpanCount, which lays the list out, detaches it and re-attaches it, and then reads the
 * count after the second layout pass.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A full-screen grid with 3 preferred columns, once laid out, detached and attached again. */
    private static int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Idling the main looper runs the layout pass that was posted when the list was attached.
        shadowOf(Looper.getMainLooper()).idle();
        // Replacing the content view detaches the list, and setting it back re-attaches it, so the
        // asserted count is the one that holds after re-attachment.
        activity.setContentView(new View(activity));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    // The comment's example: reference 1200 px (600dp at xhdpi), 3 preferred, 1800 px wide -> 5.
    @Test
    @Config(qualifiers = "sw600dp-w900dp-h600dp-xhdpi")
    public void wideScreenPicksColumnsClosestToReferenceWidth() {
        assertEquals(5, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "sw411dp-w411dp-h731dp-xhdpi")
    public void narrowScreenKeepsPreferredColumns() {
        // 411dp at xhdpi is 822 px, which is below the 1200 px reference, so the preferred 3 is
        // kept.
        assertEquals(3, laidOutSpanCount());
    }
}
