package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Both screens open through AndromoActivity: toolbar with the screen's title, the control bar
 * inflated from its stub and tinted from the toolbar theme, and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static <T extends AndromoActivity> T open(Class<T> screen) {
        // The host's part: binding AudioService hands over the service's binder.
        Host.bindAudio();
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Checks the shared shell and returns the toolbar's options menu. */
    private static Menu checkShell(AndromoActivity activity, int titleRes) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(titleRes), toolbar.getTitle().toString());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);

        // The toolbar theme's primary text colour (white) tints texts and transport buttons; its
        // secondary colour (60 % white) dims the shuffle and repeat indicators.
        int accent = 0xFFFFFFFF;
        assertEquals(accent, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
        assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
        assertNotNull(menu.findItem(R.id.stop));
        assertNotNull(menu.findItem(R.id.share));
        return menu;
    }

    @Test
    public void expandableScreenOpensWithRefreshThatShowsProgress() {
        Audio525091 activity = open(Audio525091.class);
        Menu menu = checkShell(activity, R.string.Audio525091_activity_title);

        // Its list holds a remote .m3u list, so it can be expanded: refresh is offered, and
        // choosing it shows the progress in place of the item until the expansion ends.
        MenuItem refresh = menu.findItem(R.id.refresh);
        refresh.collapseActionView();
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
    }

    @Test
    public void fixedScreenOpensWithoutRefresh() {
        Audio550095 activity = open(Audio550095.class);
        Menu menu = checkShell(activity, R.string.Audio550095_activity_title);
        assertNull(menu.findItem(R.id.refresh));
    }
}
