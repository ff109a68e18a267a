/*
 * Drives the Audio550095 screen and a real AudioService together under Robolectric, checking the
 * playback state, the on-screen controls and the foreground notification. setUp registers the
 * cache and AudioService binders through Host before it builds the screen, so the screen's bind
 * reaches the service held in the controller field. Each user action then goes through
 * runServices, which forwards started intents to that service as startCommand calls. Time moves
 * only through the main looper's clock in play, which also lets the shadow player reach a track's
 * end.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through the real Audio550095 screen and AudioService. Its list: three bundled tracks,
 * a live stream (3) and a remote file (4). Robolectric's MediaPlayer plays nothing; each test
 * registers media info for the data sources it lets play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String REMOTE = "http://localhost:8765/remote_track.mp3";

    private Application app;
    /**
     * This is held as a controller so the tests can both read the service and deliver intents to
     * it through withIntent and startCommand.
     */
    private ServiceController<AudioService> service;
    private ActivityController<Audio550095> controller;
    private Audio550095 activity;
    /**
     * Start ids are pre-incremented, so each command gets a new, increasing id that starts at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the three bundled assets get media info here, so the stream and remote rows stay
        // unplayable unless a test registers them.
        for (String file : new String[] {"first_light.mp3", "takbiran.mp3", "lebaran.mp3"}) {
            Host.media(DataSource.toDataSource(app.getAssets().openFd("Audio550095/playlist_4/" + file)));
        }
        // The cache binder is registered before AudioService is created, so any bind the service
        // makes to the cache finds a binder.
        Host.bindCache();
        service = Robolectric.buildService(AudioService.class).create();
        Host.bindAudio(service.get());
        controller = Robolectric.buildActivity(Audio550095.class).setup();
        activity = controller.get();
        // A fresh start plays the first track once the service is bound.
        runServices();
    }

    @After
    public void tearDown() {
        // The screen is torn down before the service, so it unbinds from a service that still
        // exists.
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** Hands the intents the app started to AudioService, as the host would. */
    private void runServices() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the started-service queue; intents for other services are taken off the queue and
        // ignored. Idling after each command lets posted work start more services, and the loop
        // then picks those up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void play(long ms) {
        // idleFor moves the looper's clock forward, runs the posted progress ticks and lets the
        // shadow player complete once ms covers the remaining length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        runServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    private void tapRow(int row) {
        Host.row(activity, row).itemView.performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int currentIndex() {
        return service.get().getPlaylist().getCurrentIndex();
    }

    @Test
    public void tapRowPlaysTrackAndUpdatesControls() {
        tapRow(2);
        AudioService audio = service.get();
        assertTrue(audio.isPlaying());
        assertEquals(2, currentIndex());
        assertEquals(AudioService.PlayerState.Playing, audio.getPlaylist().playerState);
        assertEquals("Lebaran", text(R.id.track_title));
        // The DURATION of 5000 ms shows as 0:05 and also becomes the seek bar's maximum.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        // While playing it is in the foreground; its notification reopens this screen.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio550095.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        assertEquals("Eid celebration", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void trackAskedForAtLaunchPlaysAndARotationDoesNotRestartIt() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio550095.class,
                new Intent(app, Audio550095.class).putExtra("AutoPlayTrack", 2)).setup();
        runServices();
        assertEquals(2, currentIndex());
        // play(2000) moves the clock forward 2000 ms, so a position of at least 2000 after
        // recreate shows the track kept going instead of restarting.
        play(2000);
        controller.recreate();
        runServices();
        assertEquals(2, currentIndex());
        assertTrue(service.get().getPosition() >= 2000);
    }

    @Test
    public void pauseBlinksTimeAndPlayResumes() {
        play(2000);
        click(R.id.pause);
        assertTrue(service.get().isPaused());
        assertTrue(visible(R.id.play));
        // The first tick hides the time, the next one shows it again.
        assertTrue(!visible(R.id.time_current));
        play(500);
        assertTrue(visible(R.id.time_current));
        play(500);
        assertTrue(!visible(R.id.time_current));

        // Resuming keeps track 0 and the position reached before the pause.
        click(R.id.play);
        assertTrue(service.get().isPlaying());
        assertEquals(0, currentIndex());
        assertTrue(service.get().getPosition() >= 2000);
        assertTrue(visible(R.id.time_current));
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void nextAndPreviousMoveToNeighbouringTracks() {
        click(R.id.next);
        assertEquals(1, currentIndex());
        assertEquals("Takbiran", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, currentIndex());
        assertEquals("First Light", text(R.id.track_title));
        assertTrue(service.get().isPlaying());
    }

    @Test
    public void draggingSeekBarSeeks() {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it; 3000
        // ms then shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        runServices();
        assertEquals(3000, service.get().getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void repeatOneReplaysTrackAtItsEnd() {
        menu(R.id.repeat_mode_single);
        // DURATION plus 100 ms carries playback past the track's end, so a position under 1000
        // means the same track started over.
        play(Host.DURATION + 100);
        assertEquals(0, currentIndex());
        assertTrue(service.get().isPlaying());
        assertTrue(service.get().getPosition() < 1000);
    }

    @Test
    public void repeatAllWrapsFromLastToFirst() {
        // Row 4 is the remote file, and it plays only once its data source has media info.
        Host.media(DataSource.toDataSource(REMOTE));
        menu(R.id.repeat_mode_all);
        tapRow(4);
        assertTrue(service.get().isStreaming());
        // Running past the end of the last track at index 4 wraps back to index 0.
        play(Host.DURATION + 100);
        assertEquals(0, currentIndex());
        assertEquals("First Light", text(R.id.track_title));
        assertTrue(service.get().isPlaying());
    }

    @Test
    public void endOfListWithoutRepeatStops() {
        Host.media(DataSource.toDataSource(REMOTE));
        tapRow(4);
        play(Host.DURATION + 100);
        // Without repeat, the end of the last track stops the service, leaves the index at 4 and
        // brings the play button back.
        assertTrue(service.get().isStopped());
        assertEquals(4, currentIndex());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInAnotherOrder() {
        // Both network sources are registered, so all five rows can play to their end.
        Host.media(DataSource.toDataSource(STREAM));
        Host.media(DataSource.toDataSource(REMOTE));
        List<Integer> sequential = Arrays.asList(0, 1, 2, 3, 4);
        List<Integer> played;
        int rounds = 0;
        // A drawn order can come out sequential. With the first track fixed there are 24 orders of
        // the other four, so the loop redraws for up to five rounds before the assertion can fail.
        do {
            // Shuffling keeps the playing track first and draws the order of the others.
            tapRow(0);
            menu(R.id.shuffle_mode_on);
            played = new ArrayList<>();
            // Each round records every track as it plays and jumps past its end until the service
            // stops.
            while (!service.get().isStopped()) {
                played.add(currentIndex());
                play(Host.DURATION + 100);
            }
        } while (played.equals(sequential) && ++rounds < 5);
        assertEquals(5, played.size());
        assertEquals(new HashSet<>(sequential), new HashSet<>(played));
        assertNotEquals(sequential, played);
    }

    @Test
    public void menuStopStopsPlaybackAndClearsTitle() {
        // Stops the track 0 that setUp started playing.
        menu(R.id.stop);
        assertTrue(service.get().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void menuShareSendsListeningToPlayingTrack() {
        Host.media(DataSource.toDataSource(REMOTE));
        tapRow(4);
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", then the playing track's title, then its data source.
        assertEquals("Listening to Remote Track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unopenableStreamShowsErrorText() {
        // No media info for the stream: the player cannot open it.
        tapRow(3);
        assertTrue(service.get().isStopped());
        assertEquals("Unable to play Radio Live", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void playWithOtherPlaylistIdLoadsItThenPlaysIndex() throws Exception {
        // The load intent is kept so its action can be compared with the service start that the
        // PendingIntent triggers.
        Intent loadIntent = Audio525091_PlaylistManager.createLoadIntent(app, "Audio525091_playlist.json");
        Intent playIntent = new Intent("com.solbevio.dj.ramadhantiba.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", 1)
                .putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_ID", "other")
                .putExtra("com.solbevio.dj.ramadhantiba.extra.TITLE", "Sahur Time")
                .putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, IdGenerator.next(), loadIntent, 0));
        // The PLAY intent goes straight to the service. Because its playlist id differs from the
        // loaded one, the load PendingIntent is sent, and the TITLE extra is shown while the list
        // is not yet loaded.
        service.withIntent(playIntent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loadIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Sahur Time", service.get().getNowPlayingText());

        // A list with another id changes nothing; the awaited one is adopted and played.
        AudioService.onPlaylistLoaded(list("unrelated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio550095/playlist_4", service.get().getPlaylist().id);
        Playlist other = list("other");
        Host.media(DataSource.toDataSource(REMOTE));
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        // An identity check: the service adopts the loaded instance itself and sets it to the
        // requested TRACK_INDEX 1, the remote track, which plays because its media info was just
        // registered.
        assertTrue(other == service.get().getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.get().isPlaying());
    }

    /**
     * Builds two tracks, the stream at index 0 and the remote file at index 1, passing the given
     * id as both constructor arguments.
     */
    private static Playlist list(String id) {
        return new Playlist.PlaylistExpander(id, id).addTracks(
                new String[] {STREAM, REMOTE}, new String[] {"Live", "Sahur Time"}, null,
                new String[] {"stream", "remote"}).build();
    }
}
