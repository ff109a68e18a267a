/*
 * Drives each of five playlist manager services through one fixed script and checks both the
 * status each step stores in that manager's shared preferences and the ordered broadcasts it
 * sends. The check method sends LOAD, EXPAND, SAVE and CANCEL intents, while one AudioService
 * receives a PLAY for a playlist that only arrives once the manager expands it. Each manager saves
 * to a file named after its own class. The heard log and the audio service carry over between
 * managers, which is why heard is cleared at the start of each run.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/** The five playlist managers, each driven by its LOAD, EXPAND, SAVE and CANCEL intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; a key is this plus a name such as FILENAME or STATUS.
     */
    static final String EXTRA = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.";
    /**
     * Broadcast names the listener subscribes to, each under the manager's prefix plus broadcast.;
     * other broadcasts are not recorded.
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private AudioService audio;

    /** Listens to the manager's broadcasts; each is noted as "ACTION" or "ACTION:STATUS". */
    private void listen(String prefix) {
        Host.listen(intent -> {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The 10 added to the prefix length skips "broadcast.", which is ten characters:
            // prefix + broadcast.ERROR carrying STATUS ERROR_LOADING is logged as
            // ERROR:ERROR_LOADING.
            heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
        }, prefix + "broadcast.", BROADCASTS);
    }

    /**
     * Reads the STATUS a manager stored; its preferences file is named by the prefix without its
     * final dot, and an unset key is read as UNKNOWN.
     */
    private PlaylistStatus stored(String prefix) {
        return PlaylistStatus.valueOf(app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", "UNKNOWN"));
    }

    private void check(Class<? extends IntentService> type, String prefix, Consumer<Playlist> slot) throws Exception {
        heard.clear();
        listen(prefix);
        IntentService manager = Robolectric.buildService(type).create().get();
        // Named after the manager class, so each manager has a saved file of its own.
        String file = type.getSimpleName() + ".json";

        // Before anything is saved, LOAD finds no file and stores NOT_FOUND.
        Host.handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.NOT_FOUND, stored(prefix));

        // A PLAY of track 4 waits for the list; the expanded list is handed over with its modes and owner.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        // The key is also sent below as the PLAYLIST_ID of the PLAY; the owner name is the screen
        // the playback notification reopens, as checked further down.
        seed.key = type.getSimpleName();
        seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        seed.ownerName = Audio550095.class.getName();
        slot.accept(seed.build());
        // Each PendingIntent gets a new request code from IdGenerator, so two made for equal
        // intents stay distinct.
        audio.onStartCommand(new Intent("com.solbevio.dj.ramadhantiba.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.solbevio.dj.ramadhantiba.extra.TRACK_INDEX", 4)
                .putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_ID", seed.key)
                .putExtra("com.solbevio.dj.ramadhantiba.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, IdGenerator.next(), new Intent(prefix + "action.LOAD", null, app, type), 0)), 0, 1);
        // SAVE_AFTER_EXPANDING makes the expand save as well, hence the SAVED status right after
        // and PLAYLIST_EXPANDED followed by PLAYLIST_SAVED in the log; the four ids give the
        // Audio550095 track files, titles, descriptions and types.
        Host.handle(manager, new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550095_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550095_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550095_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550095_track_types));
        assertEquals(PlaylistStatus.SAVED, stored(prefix));
        Playlist handed = audio.getPlaylist();
        // Track 4 of that list is the remote track, whose URL the test registered as a media
        // source, so playback starts at the requested index.
        assertEquals("http://localhost:8765/remote_track.mp3", handed.getItemAt(handed.getCurrentIndex()).uri);
        assertTrue(audio.isPlaying());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // The foreground notification's content intent opens the class named by ownerName.
        Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio550095.class.getName(), reopen.getComponent().getClassName());

        // The file just saved is young enough, so LOAD reads it and stores FRESH.
        Host.handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.FRESH, stored(prefix));

        // The saved time is moved back 25 hours: older than the default maximum age of 24 hours.
        File saved = new File(app.getFilesDir(), file);
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // 25 h = 25 * 3600 * 1000 = 90,000,000 ms before now.
        long old = System.currentTimeMillis() - 25 * 3600 * 1000L;
        // Only the first "timestamp": number is replaced; the rest of the JSON is written back
        // unchanged.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes("UTF-8"));
        Host.handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.STALE, stored(prefix));

        // An empty file name is an error, not a missing file: ERROR_LOADING rather than NOT_FOUND.
        Host.handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, stored(prefix));

        // SAVE writes the playlist in the manager's slot.
        Host.handle(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.SAVED, stored(prefix));

        Intent cancel = new Intent(prefix + "action.CANCEL");
        // CANCEL goes straight to onStartCommand rather than through Host.handle; the next LOAD
        // then ends as CANCELLED_LOADING.
        manager.onStartCommand(cancel, 0, 1);
        Host.handle(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, stored(prefix));
        // An expand after the cancel reports its cancellation once, and nothing else.
        Host.handle(manager, new Intent(prefix + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, stored(prefix));

        // The simple class name is the failure message, naming the manager whose log differs.
        // Expanded, saved and successful loads carry no STATUS and appear bare, while NOT_FOUND,
        // STALE and the errors come with theirs.
        assertEquals(type.getSimpleName(), "[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, "
                + "PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE, ERROR:ERROR_LOADING, PLAYLIST_SAVED, "
                + "ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]", heard.toString());
        // Cancelling leaves the saved file in place.
        assertTrue(saved.exists());
    }

    @Test
    public void eachManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        // One audio service serves all five runs.
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Lets the player open the remote track URL that track 4 of the expanded list points to.
        Host.media(DataSource.toDataSource("http://localhost:8765/remote_track.mp3"));
        String p = "com.solbevio.dj.ramadhantiba.";
        // Each prefix is that manager's action, broadcast and preferences namespace; the fourth
        // manager's prefix differs from its class name, and Audio550095's manager takes its list
        // through setLoadedPlaylist instead.
        check(Audio525090_PlaylistManager.class, p + "Audio525090.PlaylistManager.",
                Audio525090_PlaylistManager::setCurrentPlaylist);
        check(Audio525091_PlaylistManager.class, p + "Audio525091.PlaylistManager.",
                Audio525091_PlaylistManager::setCurrentPlaylist);
        check(Audio550095_PlaylistManager.class, p + "Audio550095.PlaylistManager.",
                Audio550095_PlaylistManager::setLoadedPlaylist);
        check(AudioplayerPlaylistManager.class, p + "Audioplayer_1623825121_9110a2563b.PlaylistManager.",
                AudioplayerPlaylistManager::setCurrentPlaylist);
        check(Audioplayer_1623826787_748be40c10_PlaylistManager.class,
                p + "Audioplayer_1623826787_748be40c10.PlaylistManager.",
                Audioplayer_1623826787_748be40c10_PlaylistManager::setCurrentPlaylist);
    }
}
