package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread, while
 * CANCEL is handled in onStartCommand. Results go out as local broadcasts, and the status is
 * persisted in SharedPreferences.
 */
public class Audio550095_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Use setStatus to change.

    public static String getPrefix() {
        return "com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager.";
    }

    /**
     * Intent action identifiers for outgoing broadcast messages.
     *
     * This app uses a LocalBroadcastManager to send broadcast messages. The following
     * actions are used as identifiers for different types of messages.
     *
     * Intent.getAction() will return one of these values for messages sent by the
     * manager.
     */

    // Action for outgoing broadcast message: Playlist Loaded
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    // Action for outgoing broadcast message: Playlist Not found
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Action for outgoing broadcast message: Playlist Saved
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    // Action for outgoing broadcast message: Playlist Expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Action for outgoing broadcast message: Error
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";


    /**
     * Actions in which to Intent to start the service.
     */

    // Action for the Intent to start the service to load a vast file.
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    // Action for starting the service to save a playlist.
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Action for starting the service to expand a loaded playlist.
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    // Action for starting the service to cancel the current work.
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";


    /**
     * Data keys used in the Intent to start the service.
     */

    /**
     * Filename of the playlist file to load or save.
     */
    public static final String EXTRA_FILENAME = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME";


    /**
     * Keys with default values.
     */
    // Optional when launching with ACTION_LOAD; defaults to 1 day
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Optional when launching with ACTION_EXPAND; defaults to false
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Other keys, mainly to return data in broadcast messages.
     */
    // Key for playlist ID.
    public static final String EXTRA_PLAYLIST_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.PLAYLIST_ID";

    // Key for the current status of the manager.
    public static final String EXTRA_STATUS = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.STATUS";


    /**
     *
     * VAST interface resource identifiers (Used with ACTION_EXPAND)
     *
     */
    // Resource id for a vast file filenames array.
    public static final String EXTRA_FILES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILES_RES_ID";

    // Resource id for a vast track title string array.
    public static final String EXTRA_TITLES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TITLES_RES_ID";

    // Resource id for a vast track descriptions array.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Resource id for a vast track types array.
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /*
    * Keys used for reading and writing state in SharedPreferences.
    */
    private static final String PREFS_FILE_NAME = "com.solbevio.dj.ramadhantiba.Audio550095.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";


    // Used for broadcast management (e.g., sending messages back to activities).
    private LocalBroadcastManager broadcastManager;


    // Need to access this even while the Loader or Expander is loading or expanding.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    // Set when a cancel request arrives.
    private volatile boolean cancelled;


    // Builds an Intent that loads the given file without an age limit.
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio550095_PlaylistManager.class);

        intent.putExtra(Audio550095_PlaylistManager.EXTRA_FILENAME,
                filename);
        // 0 turns off the age check, because loadPlaylist only compares ages when the limit is
        // above 0. Without this extra, ACTION_LOAD uses 86400000 ms.
        intent.putExtra(Audio550095_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    // Loads the playlist from the file; returns null if it is missing, stale, cancelled or failed.
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load playlist from storage.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) { // Check in case cancelled
                    // The current time is taken before the load starts. A timestamp later than
                    // that gives a negative age, which counts as stale when an age limit is set.
                    // Example: with the default limit of 86400000 ms (24 * 60 * 60 * 1000) and a
                    // timestamp 90000000 ms old, the result is STALE.
                    long age_millisecs = now - loader.timestamp;

                    // If there's a maximum age...
                    if (max_age_millisecs > 0) {

                        // If the playlist is too old (or too new???) return the error.
                        if (age_millisecs < 0 ||
                                age_millisecs > max_age_millisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // If we're still in the game, get the playlist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before it becomes the static loaded
                    // playlist and before the LOADED broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Audio550095_PlaylistManager() {
        // The name given here is used for the worker thread.
        super("Audio550095_PlaylistManager");
    }


    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     * Later EXPAND and SAVE intents work on this value.
     */
    static private Playlist loadedPlaylist;


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so that destroying the service does
        // not mark the save as cancelled. The expander below is always cancelled.
        if (status != PlaylistStatus.SAVING) { // PlaylistLoader is not saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra(
                                Audio550095_PlaylistManager.EXTRA_FILENAME);
                long max_age_millisecs =
                        intent.getLongExtra(
                                Audio550095_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                /*
                 * A filename is required.
                 */
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation is checked before the result, so a cancelled load is reported as
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled ||
                        loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) { // Cancelled

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) { // Loaded

                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Audio550095_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before broadcasting so that receivers calling
                        // getLoadedPlaylist find the new one.
                        Audio550095_PlaylistManager.setLoadedPlaylist(playlist);

                        broadcastIntent.putExtra(
                                Audio550095_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(
                                Audio550095_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the message.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else { // Could not load or reload

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            Audio550095_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(
                            Audio550095_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(
                            Audio550095_PlaylistManager.EXTRA_FILENAME, filename);

                    // Broadcast the message.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the whole expand works on the same playlist.
                final Playlist previous_playlist = loadedPlaylist;
                String playlist_id = null;

                if (previous_playlist == null) { // We need a playlist to expand

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {

                    playlist_id = previous_playlist.id;

                    // Get the resource ids from the intent.
                    final int files_res_id =
                            intent.getIntExtra(
                                    Audio550095_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id =
                            intent.getIntExtra(
                                    Audio550095_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id =
                            intent.getIntExtra(
                                    Audio550095_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id =
                            intent.getIntExtra(
                                    Audio550095_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the filename the expanded playlist will be saved to.
                    /*
                     * Save after expanding only when requested and the filename isn't empty.
                     */
                    final String filename =
                            intent.getStringExtra(
                                    Audio550095_PlaylistManager.EXTRA_FILENAME);
                    // A null filename does not clear the flag. In that case savePlaylist rejects
                    // it with ERROR_SAVING and an error broadcast.
                    final boolean save_after_expanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(
                                    Audio550095_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previous_playlist.id);
                        return;

                    } else {

                        if (previous_playlist != null) { // TODO: Eliminate this check?

                            // Create the playlist with the arrays.
                            Resources resources = getResources();
                            if (resources != null) {

                                expander = new Playlist.PlaylistExpander(
                                        previous_playlist.id, previous_playlist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(files_res_id);
                                    final String[] titles = resources.getStringArray(titles_res_id);
                                    final String[] descriptions = resources.
                                            getStringArray(descriptions_res_id);
                                    final String[] track_types = resources.
                                            getStringArray(track_types_res_id);

                                    // The ad layout settings are copied from the loaded playlist,
                                    // so the expanded playlist keeps the same ad placement.
                                    expander.vastId = previous_playlist.vastId;
                                    expander.firstAdTrackIndex = previous_playlist.firstAdTrackIndex; // Keep firstAdTrackIndex
                                    expander.adTrackMultiplier = previous_playlist.adTrackMultiplier; // Keep ad_track_multiplier
                                    expander.startedWithVideo = previous_playlist.startedWithVideo; // Keep started_with_video
                                    expander.shuffleMode = previous_playlist.shuffleMode;
                                    expander.repeatMode = previous_playlist.repeatMode;
                                    expander.ownerName = previous_playlist.ownerName;

                                    playlist = expander
                                            .addTracks(files,
                                                    titles,
                                                    descriptions,
                                                    track_types)
                                            .build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) { // Cancelled

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);

                    } else if (playlist != null) { // Expanded

                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell AudioService about the expansion.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio550095_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist is replaced after AudioService has been given
                            // the expanded one, and before the EXPANDED broadcast.
                            Audio550095_PlaylistManager.setLoadedPlaylist(playlist);

                            broadcastIntent.putExtra(
                                    Audio550095_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast the message.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast. Status then moves from
                        // EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }


                    } else { // Could not expand

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra(
                                Audio550095_PlaylistManager.EXTRA_FILENAME);

                // This saves whatever playlist is currently loaded. If none is loaded, the result
                // is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Save the Playlist.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set again here because the expand path calls this method directly. onDestroy
        // checks this status before cancelling the loader.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel request now reaches the saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            // Alert everyone who might want to know.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in the field and also persisted, so other components can read it through
     * readStatus without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audio550095_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
                Audio550095_PlaylistManager.EXTRA_FILENAME, filename);

        // Broadcast the message.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Blocking write to ensure that the key and value was saved.
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences playlist_prefs =
                getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (playlist_prefs != null) {
            SharedPreferences.Editor editor = playlist_prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // This blocks until written. Every setStatus call comes from onHandleIntent, so it
                // runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status is always included. The filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlist_id) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audio550095_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
                Audio550095_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio550095_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(Audio550095_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }

        // Broadcast the message.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Read the saved playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        // Return UNKNOWN if it doesn't exist
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            // valueOf throws if the stored text is not an enum constant name, so renaming a
            // PlaylistStatus constant breaks reading values saved earlier.
            status = PlaylistStatus.valueOf(prefs
                    .getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, since an expand can end with a save.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a running expander
                // and any loader that is not saving.
                stopSelf();
            }
        }

        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
        // That is why a cancel is handled here rather than queued behind the running job. The
        // cancel intent is still queued and later reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
