/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome to local broadcast listeners. onHandleIntent picks a branch by
 * action: loading, expanding, or saving through savePlaylist. Each step records its progress
 * through setStatus, which keeps the status in a field and also writes it to shared preferences,
 * so the static helpers can query it from other components. The loaded or expanded playlist lives
 * in a static field, so an expand or save request works on whatever the last load or expand
 * stored. Cancel requests are caught in onStartCommand on the main thread, which sets flags and
 * state that the worker checks.
 */
package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
  /**
   * Returns the prefix shared by every action and broadcast string below; the extra keys use a
   * shorter prefix and do not start with it.
   */
  public static String getActionPrefix() {
    return "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.";
  }

  /**
   * Action strings matched in onHandleIntent and onStartCommand to choose what a request does.
   */
  private static final String ACTION_LOAD = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.action.CANCEL";
  /**
   * Broadcast actions sent through LocalBroadcastManager, so they reach only receivers registered
   * inside this app's process.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Shared preferences file that holds the last status under the PREFERENCE_STATUS key.
   */
  private static final String PREFERENCES_NAME = "com.solbevio.dj.ramadhantiba.Audioplayer_1623825121_9110a2563b.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the last status; volatile because onDestroy reads it on the main thread
   * while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives this service instance for as long as the process lives, and
   * expand and save requests read it.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by onStartCommand on the main thread and read by the worker between steps.
   */
  private volatile boolean cancelled;

  public AudioplayerPlaylistManager() {
    super("Audioplayer_1623825121_9110a2563b_PlaylistManager");
  }

  /**
   * Returns a playlist only when the loader finished without cancel or failure and the data is
   * young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
   * loader was cancelled or failed, status stays LOADING. The loader is kept in a field so
   * onStartCommand and onDestroy can cancel it mid-load.
   */
  private Playlist loadPlaylist(String _filename, long _maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the load starts, so the time spent loading does not count toward the age.
        long timeNow = System.currentTimeMillis();
        loader.load(this, _filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // For example, a timestamp of 1000 and timeNow of 5000 give an age of 4000, which is
          // accepted under the one-day default. A timestamp later than timeNow gives a negative
          // age, which is rejected unless the maximum is non-positive.
          long age = timeNow - loader.timestamp;
          // A non-positive maximum age accepts a playlist of any age.
          if (_maxAgeMillisecs <= 0 || (age >= 0 && age <= _maxAgeMillisecs)) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Intent createLoadIntent(Context _context, String _filename) {
    Intent intent = new Intent(ACTION_LOAD, null, _context, AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, _filename);
    // A zero maximum overrides the one-day default in onHandleIntent, so any saved playlist is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist _playlist) {
    currentPlaylist = _playlist;
  }

  private void savePlaylist(Playlist _playlist, String _filename) {
    // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    // broadcast that carries no playlist id.
    if (_playlist == null || _filename == null || "".equals(_filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(_filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one wrapping this playlist; onDestroy leaves it running
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(_playlist);
      if (loader != null) {
        try {
          loader.save(this, _filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(_filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(_filename, null);
        }
      }
    }
  }

  /**
   * Reads the persisted status, so any component can check it without binding to the service. It
   * returns UNKNOWN when nothing has been stored. The stored string must be a PlaylistStatus name,
   * as saveStatus writes, or valueOf throws.
   */
  static PlaylistStatus readStatus(ContextWrapper _context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences;
    preferences = _context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences == null) return playlistStatus;
    if (preferences.contains(PREFERENCE_STATUS)) {
      return PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    } else {
      return playlistStatus;
    }
  }

  private void saveStatus(String _property, PlaylistStatus _status) {
    SharedPreferences preferences;
    preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    editor.putString(_property, _status.name());
    // commit writes synchronously, so readStatus in another component sees the new status as soon
    // as setStatus returns.
    editor.commit();
  }

  private void setStatus(PlaylistStatus _status) {
    status = _status;
    saveStatus(PREFERENCE_STATUS, _status);
  }

  static boolean isExpanding(ContextWrapper _context) {
    return readStatus(_context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper _context) {
    PlaylistStatus status = readStatus(_context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper _context) {
    PlaylistStatus status = readStatus(_context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Carries the current status name so receivers can tell which step failed; the filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String _filename, String _playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (_filename != null) {
      intent.putExtra(EXTRA_FILENAME, _filename);
    }
    if (_playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastSaved(String _filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, _filename);
    broadcaster.sendBroadcast(intent);
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a pending or running loader unless a save is in progress, so a save is not cut off. A
   * pending or running expander is always cancelled.
   */
  @Override public void onDestroy() {
    if (
      (status != PlaylistStatus.SAVING) &&
      (loader != null) && (loader.isPending() || loader.isRunning())
    ) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (
      (expander != null) && (expander.isPending() || expander.isRunning())
    ) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent _intent) {
    if (_intent == null) return;
    String action = _intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = _intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day.
      long maxAgeMillisecs = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      Intent intent;
      // A missing or empty filename never reaches the loader; it ends as ERROR_LOADING.
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked before the result, so a playlist that finished loading just
        // before a cancel is discarded. Here && binds tighter than ||, so each null check guards
        // only its own isCancelled call.
        if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so a receiver that calls getCurrentPlaylist sees the
            // new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
          }
        } else {
          intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
          // was cancelled or failed without throwing.
          intent.putExtra(EXTRA_STATUS, status.name());
          intent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(intent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist _playlist = getCurrentPlaylist();
      Playlist playlist = null;
      if (_playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        String _playlistId = _playlist.id;
        // Each resource id falls back to 0 when the extra is absent.
        int resIdFiles = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int resIdTitles = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int resIdDescriptions = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int resIdTrackTypes = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = _intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
        boolean save = !"".equals(filename) && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // A cancel that arrived before expansion starts ends the request here, before any
        // resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, _playlist.id);
          return;
        } else if (_playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander starts from the current playlist's id and name and copies its metadata.
            // It then adds tracks from four parallel string arrays taken from resources, and build
            // yields a new playlist.
            expander = new Playlist.PlaylistExpander(_playlist.id, _playlist.name);
            if (expander != null) {
              String[] filenames = resources.getStringArray(resIdFiles);
              String[] titles = resources.getStringArray(resIdTitles);
              String[] descriptions = resources.getStringArray(resIdDescriptions);
              String[] trackTypes = resources.getStringArray(resIdTrackTypes);
              expander.description = _playlist.description;
              expander.author = _playlist.author;
              expander.imageUrl = _playlist.imageUrl;
              expander.category = _playlist.category;
              expander.shuffleMode = _playlist.shuffleMode;
              expander.repeatMode = _playlist.repeatMode;
              expander.ownerName = _playlist.ownerName;
              playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel during addTracks or build wins over any playlist that was built.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, _playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
          }
          // Saving runs after the expanded broadcast, so the status moves from EXPANDED to SAVING,
          // then to SAVED or ERROR_SAVING.
          if (save) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, _playlistId);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = _intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever the static field holds, which may be null if no load or expand has stored a
      // playlist.
      savePlaylist(getCurrentPlaylist(), filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is busy. It then calls stopSelf, whose onDestroy repeats the loader and expander checks. The
   * cancel intent is still passed on to super and queued, and it reaches the empty branch in
   * onHandleIntent.
   */
  @Override public int onStartCommand(Intent _intent, int _flags, int _startId) {
    if ((_intent != null) && ACTION_CANCEL.equals(_intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(_intent, _flags, _startId);
  }
}
