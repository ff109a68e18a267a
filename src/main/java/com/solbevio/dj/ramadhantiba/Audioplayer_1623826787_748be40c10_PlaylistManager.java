/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and the intent's action picks the branch in onHandleIntent. A cancel intent is also caught
 * earlier in onStartCommand on the main thread, where it sets volatile flags and loader or
 * expander state that the worker checks between steps. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static getStatus helpers can report progress to
 * other components without the service instance. Results go out as local broadcasts with filename,
 * playlist id and status extras. The shared static current playlist is replaced just before the
 * loaded or expanded broadcast is sent.
 */
package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1623826787_748be40c10_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    /**
     * Default maximum playlist age for a load when the intent has no max-age extra: 1000*60*60*24
     * = 86,400,000 ms, which still fits in int arithmetic.
     */
    private static final long MILLISECS_PER_DAY = 1000*60*60*24;

    private static final String ACTION_PREFIX = getActionPrefix()+"action.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

    private static final String BROADCAST_PREFIX = getActionPrefix()+"broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

    /**
     * Same as the action prefix without its trailing dot, so the preferences name ends in
     * "PlaylistManager".
     */
    static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
    static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; the EXPAND and SAVE branches read it, and
     * setCurrentPlaylist and the loaded and expanded broadcasts write it.
     */
    private static Playlist s_currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by onStartCommand on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.solbevio.dj.ramadhantiba.Audioplayer_1623826787_748be40c10.PlaylistManager.";
    }

    public Audioplayer_1623826787_748be40c10_PlaylistManager() {
        super("Audioplayer_1623826787_748be40c10_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one after another, so a queued cancel
        // would only run after the current job; acting on it here reaches the loader or expander
        // that is running now. The intent is still passed to super, so it gets queued, and the
        // worker's cancel branch then does nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(this.playlistExpander != null)
                this.playlistExpander.cancel();
            // After the stop request, onDestroy also cancels any loader or expander that is still
            // running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audioplayer_1623826787_748be40c10_PlaylistManager.EXTRA_FILENAME);
            // When the extra is missing the limit is one day; createLoadIntent passes 0, which
            // turns off the age check in loadPlaylist.
            final long oldestAcceptedAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            // A missing or empty filename ends the load with ERROR_LOADING and an error broadcast
            // that has no filename or playlist id.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, oldestAcceptedAge);
            // Cancellation is checked after loadPlaylist returns, even when a playlist was read,
            // so a cancelled load reports CANCELLED_LOADING and drops the result;
            // AudioService.onPlaylistLoaded may already have received that playlist inside
            // loadPlaylist.
            if(this.cancelled ||
                    (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result carries whatever status loadPlaylist left, for example STALE or
            // NOT_FOUND, in the not-loaded broadcast.
            if(playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }
        if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so a later setCurrentPlaylist call cannot change the
            // playlist partway through the expansion.
            final Playlist playlistToExpand = s_currentPlaylist;
            final String playlistId;
            if(playlistToExpand!= null)
                playlistId = playlistToExpand.id;
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audioplayer_1623826787_748be40c10_PlaylistManager.EXTRA_FILENAME);
            // Saving after expansion needs the boolean extra set to true and a filename that is
            // not the empty string.
            final boolean savePlaylistOnceExpanded = !"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false
            );

            Playlist playlistExpanded;
            // A cancel that arrived before this point skips the expansion entirely.
            if(!this.cancelled) {
                playlistExpanded = expandPlaylist(
                        playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId
                );
            } else {
                playlistExpanded = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }

            // Catches a cancel that arrived while addTracks or build was running.
            if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(playlistExpanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. The broadcast below then makes it
                // current.
                AudioService.onPlaylistExpanded(playlistExpanded);
                broadcastPlaylistExpanded(playlistExpanded);
                // The expanded playlist is saved under this intent's filename, after it has become
                // current and the broadcast has gone out.
                if(savePlaylistOnceExpanded) {
                    savePlaylist(playlistExpanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at this moment; savePlaylist handles a null
            // playlist as an error.
            final Playlist playlist = s_currentPlaylist;
            final String filename = intent.getStringExtra(Audioplayer_1623826787_748be40c10_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        // A cancel gets here only after onStartCommand has already acted on it.
        if(ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * The loader is stored in the field so onStartCommand and onDestroy can mark it cancelled. Age
     * is the start time minus the file's timestamp: with the one-day limit of 86,400,000 ms, a
     * file stamped 90,000,000 ms earlier is STALE and null is returned. A negative age, meaning a
     * timestamp in the future, is also stale, and a limit of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long oldestAcceptedAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();

        if(this.playlistLoader != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);

                // A cancelled or failed loader returns null without changing the status, so it
                // stays LOADING.
                if(this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {   // exclude these states
                    return null;
                }

                long age = currentTime - this.playlistLoader.timestamp;
                if (oldestAcceptedAge > 0 && (age < 0 || age > oldestAcceptedAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.playlistLoader.readPlaylist(this);
                // FRESH is stored before AudioService is told about the playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                // A missing file maps to NOT_FOUND; this catch has to come before the IOException
                // one because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the same id and name, copies seven attributes across, then adds
     * tracks from four parallel string-array resources looked up by id. The expander is stored in
     * the field so onStartCommand and onDestroy can call cancel() on it. Returns null when there
     * is no playlist or no Resources object.
     */
    private Playlist expandPlaylist(Playlist currentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        final Resources res = getResources();
        if(currentPlaylist != null && res != null) {
            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if(this.playlistExpander == null)
                return null;
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            // Local copy of the volatile field, read once.
            final Playlist.PlaylistExpander expander = this.playlistExpander;
            // Carry the playlist's own attributes over to the expanded copy
            expander.description = currentPlaylist.description;
            expander.author = currentPlaylist.author;
            expander.imageUrl = currentPlaylist.imageUrl;
            expander.genre = currentPlaylist.genre;
            expander.shuffleMode = currentPlaylist.shuffleMode;
            expander.repeatMode = currentPlaylist.repeatMode;
            expander.ownerName = currentPlaylist.ownerName;
            return expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
        // carrying the filename, if there is one.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the expand branch calls this method while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, and onDestroy leaves it alone while the status is SAVING, so a
            // save in progress is not marked cancelled.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the status extras in the broadcasts, and the stored copy feeds getStatus in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, this.status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; valueOf needs an enum constant name, which
     * putStatus writes with name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads only the stored status, so any component with a ContextWrapper can call it while the
     * service runs on its own thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The next EXPAND or SAVE intent works on the playlist set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        s_currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return s_currentPlaylist;
    }

    /**
     * The status extra is always included, while filename and playlist id are added only when
     * non-null: load and save errors carry a filename, and expand errors carry a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist
            // just loaded.
            s_currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Explicit intent aimed at this service; a max age of 0 turns off the staleness check, so a
     * stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                packageContext,
                Audioplayer_1623826787_748be40c10_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells the receiver why nothing loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets the expanded
            // playlist.
            s_currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Only a loader that is running or pending is marked cancelled, and never while the status
        // is SAVING.
        if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
                (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.playlistExpander != null &&
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
