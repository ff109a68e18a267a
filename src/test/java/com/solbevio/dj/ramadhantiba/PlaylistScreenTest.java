/*
 * Starts the playlist screens under Robolectric and checks what their lists show, the broadcasts
 * the Audio525091 manager sends while that screen loads, expands and saves its list, and how
 * shuffle and repeat behave, are drawn and are stored. Each test gets a stream server and a bound
 * AudioService from Host in setUp, and the server is stopped after each test. The rows helper
 * turns the recycler into text, so whole lists can be compared as strings. playThrough lets the
 * main looper run past each track's length to read off the order the service plays.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The two screens showing their playlists, and their shuffle and repeat controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Broadcast prefix of the Audio525091 manager; the listener logs each action with this prefix
     * cut off.
     */
    private static final String M91 = "com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private StreamServer server;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        audio = Host.bindAudio();
        Host.listen(intent -> heard.add(intent.getAction().substring(M91.length())), M91,
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        Host.stop(server);
    }

    /**
     * Binds every adapter position through Host.holder and renders it as title / description, with
     * a leading * when the row is activated; the fixed screen's first row, for example, reads
     * *First Light / Morning tune.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = Host.holder(recycler, i);
            TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
            TextView description = (TextView) holder.itemView.findViewById(R.id.row_description);
            rows.add((holder.itemView.isActivated() ? "*" : "") + title.getText() + " / " + description.getText());
        }
        return rows;
    }

    @Test
    public void fixedScreenShowsItsTracks() {
        Audio550095 activity = Robolectric.buildActivity(Audio550095.class).setup().get();
        // Five rows in resource order, with the first track activated.
        assertEquals("[*First Light / Morning tune, Takbiran / Takbir night, Lebaran / Eid celebration, "
                + "Radio Live / Live radio stream, Remote Track / Downloadable track]", rows(activity).toString());
    }

    @Test
    public void expandableScreenExpandsSavesAndLoadsTheSavedListNextTime() throws Exception {
        ActivityController<Audio525091> first = Host.start(Audio525091.class);
        // With no saved file yet, the first start reports not loaded, then expands and saves, in
        // that order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        // The remote list's entries take its place.
        List<String> expanded = rows(first.get());
        // Only the first four rows are compared; the two remote entries sit at positions 2 and 3.
        assertEquals("[*Welcome Song / Welcome song, Sahur Time / Wake-up call for sahur, "
                + "Remote Track / From the remote list, Remote Track Two / From the remote list]",
                expanded.subList(0, 4).toString());
        // The save went to the file the next start loads from.
        assertTrue(new File(app.getFilesDir(), "Audio525091_playlist.json").exists());
        first.pause().stop().destroy();
        // Runs queued service work, so nothing from the first screen is pending when the second
        // starts.
        Host.runServices();

        heard.clear();
        ActivityController<Audio525091> second = Host.start(Audio525091.class);
        // This time the saved file is loaded with no expansion, and the rows match the expanded
        // ones.
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(expanded, rows(second.get()));
    }

    @Test
    public void refreshReExpandsTheList() throws Exception {
        Audio525091 activity = Host.start(Audio525091.class).get();
        List<String> expanded = rows(activity);
        heard.clear();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Refresh expands and saves with no load first; the remote list is unchanged, so the rows
        // are too.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
        Host.runServices();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(expanded, rows(activity));
    }

    /** The indices the service plays, from the current track until it stops. */
    private List<Integer> playThrough() throws Exception {
        List<Integer> played = new ArrayList<Integer>();
        // At most 10 steps, so a list that keeps playing still ends the loop; each step records
        // the current index, lets the main looper pass DURATION plus 100 ms so the track
        // completes, then runs the audio service's queued work.
        for (int i = 0; i < 10 && !audio.isStopped(); i++) {
            played.add(audio.getPlaylist().getCurrentIndex());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION + 100));
            Host.runServices(audio);
        }
        return played;
    }

    @Test
    public void songsAutoplaysItsExpandedListAndWithShuffleStoredPlaysEachTrackOnceInADrawnOrder() throws Exception {
        // Every source reports Host.DURATION as its length, so each step of playThrough outlasts a
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0));
        // SHUFFLE is stored before the screen starts, so the screen starts in shuffle mode; commit
        // writes it at once.
        app.getSharedPreferences("com.solbevio.dj.ramadhantiba.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ActivityController<Audio525091> controller = Host.start(Audio525091.class, audio);
        Audio525091 activity = controller.get();
        // The title shown is the first track of the expanded list.
        assertEquals("Welcome Song", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        List<Integer> sequential = Arrays.asList(0, 1, 2, 3, 4);
        List<Integer> played = playThrough();
        // Each refresh draws a new order; the list order comes once in 24 draws.
        for (int i = 0; i < 4 && played.equals(sequential); i++) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
            Host.runServices(audio);
            Host.row(activity, 0).itemView.performClick();
            Host.runServices(audio);
            played = playThrough();
        }
        // Five indices, each track once, and not in list order.
        assertEquals(5, played.size());
        assertEquals(new HashSet<Integer>(sequential), new HashSet<Integer>(played));
        assertNotEquals(sequential, played);
        controller.pause().stop().destroy();
    }

    private static PorterDuffColorFilter tint(int color) {
        // Builds the SRC_IN filter an indicator is expected to carry for a color.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void shuffleAndRepeatAreShownStoredAndReadBackAfterRecreate() {
        ActivityController<Audio550095> controller = Robolectric.buildActivity(Audio550095.class).setup();
        Audio550095 activity = controller.get();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        shuffle.performClick();
        repeat.performClick();
        // One click turns shuffle on, drawn in opaque white, and one click on repeat shows the
        // repeat-one icon.
        assertEquals(tint(0xFFFFFFFF), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // From the menu: repeat all tracks; shuffle off and back on.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.shuffle_mode_off));
        // Shuffle off is drawn in 0x99FFFFFF: white at alpha 0x99 = 153 of 255, about 60 percent.
        assertEquals(tint(0x99FFFFFF), shuffle.getColorFilter());
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.shuffle_mode_on));
        // The repeat mode chosen in the menu is stored under REPEAT_MODE as its enum name.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.solbevio.dj.ramadhantiba.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        // The old view references belong to the destroyed instance, so the indicators are looked
        // up again; the repeat-all icon and both tints come back from what was stored.
        activity = controller.recreate().get();
        repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(0xFFFFFFFF), repeat.getColorFilter());
        assertEquals(tint(0xFFFFFFFF), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }
}
