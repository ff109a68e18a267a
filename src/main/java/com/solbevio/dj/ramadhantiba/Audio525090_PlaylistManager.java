/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoading can answer
 * from other components. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save requests then read, so a successful load must come before either. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags and cancels workers
 * that the worker thread checks after loading and around expanding.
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

/**
 *
 * This Service handles playlist loading, expanding and saving. It does
 * this by using a PlaylistLoader and a PlaylistExpander that do the
 * actual work.
 *
 * The Service is started by Intents. Responses and status changes
 * are broadcasted.
 *
 *
 */
public class Audio525090_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix, and getActionPrefix returns it to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.solbevio.dj.ramadhantiba.Audio525090.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the freshness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solbevio.dj.ramadhantiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_NAME = "com.solbevio.dj.ramadhantiba.Audio525090.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Written on the worker thread and read in onDestroy and broadcastError, so it is volatile to
	 * keep the latest value visible across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each load and each save, and cancelled from onStartCommand or onDestroy on the
	 * main thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	// Indicates whether the service has been cancelled
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance. It is set just before the loaded or expanded
	 * broadcast is sent, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;


	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	public Audio525090_PlaylistManager() {

		super("Audio525090_PlaylistManager");
	}

	/**
	 * Reads the status that setStatus last committed, and returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {

			if (settings.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {

		Audio525090_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(ACTION_LOAD, null, context, Audio525090_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes the playlist load whatever its timestamp. Without this extra,
		// the one-day default would apply.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled. Local broadcasts stay inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// The loader is left alone while status is SAVING, because savePlaylist has put the loader
		// doing the save into this field. A pending or running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {

			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (Audio525090_PlaylistManager.ACTION_LOAD.equals(action)) {

				// Status is set first so that isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, a playlist older than one day counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel can arrive through onStartCommand while loadPlaylist runs, so the flag
				// and both workers are checked before any result goes out. A cancelled load
				// reports CANCELLED_LOADING even when a playlist was read.
				if (this.cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist != null) {

					broadcastPlaylistLoaded(filename, playlist);

				} else {

					// A null result covers stale, missing and failed files. The status, for
					// example STALE or NOT_FOUND, tells which case it was and is sent in this
					// broadcast.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist stored by an earlier load or expand. If there is
				// none, it fails at once with ERROR_EXPANDING.
				final Playlist beforePlaylist = currentPlaylist;
				if (beforePlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				final String playlistId = beforePlaylist.id;

				Playlist expandedPlaylist = null;

				// Each resource ID defaults to 0 when absent and names a string array that is
				// passed to addTracks.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A save follows only when the caller asked for one and filename is not empty. A
				// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, beforePlaylist.id);

					return;

				} else if (beforePlaylist != null) {

					Resources resources = getResources();
					if (resources != null) {

						// The expander is stored in the field before it builds, so onStartCommand
						// can cancel it mid-build. Its id, name and the metadata below are copied
						// from the earlier playlist.
						expander = new Playlist.PlaylistExpander(beforePlaylist.id, beforePlaylist.name);

						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = beforePlaylist.description;
							expander.genre = beforePlaylist.genre;
							expander.author = beforePlaylist.author;
							expander.coverArt = beforePlaylist.coverArt;
							expander.shuffleMode = beforePlaylist.shuffleMode;
							expander.repeatMode = beforePlaylist.repeatMode;
							expander.ownerName = beforePlaylist.ownerName;

							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel that lands during the build is seen here and outranks any result, so no
				// expanded broadcast follows.
				if (this.expander != null && this.expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (expandedPlaylist != null) {

					// Status becomes EXPANDED and the new playlist is published before the
					// optional save, which then moves status to SAVING and then to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					broadcastPlaylistExpanded(beforePlaylist, expandedPlaylist);

					if (saveAfterExpanding) {

						savePlaylist(expandedPlaylist, filename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current. If none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// IntentService queues intents for a single worker thread, so a cancel handled only in
		// onHandleIntent would wait behind the running job. Catching it here on the main thread
		// lets it reach the loader and expander at once. The intent still goes to super, so it is
		// queued and later ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// This flag is never reset, so any load or expand this instance handles afterwards
			// ends as cancelled.
			this.cancelled = true;

			if (loader != null) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {

				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// The time is taken before the read, so a file's age is measured from when loading
				// started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {

					long fileAge = now - loader.timestamp;

					// Example: with a one-day limit of 86,400,000 ms and a timestamp two hours
					// old, fileAge is 7,200,000, so the playlist is read as FRESH. A timestamp in
					// the future gives a negative age, which makes it STALE unless the limit is 0
					// or less.
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {

						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the fresh playlist here, before the loaded
						// broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);

					} else {

						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {

				// The playlist stays null with status NOT_FOUND. Any other I/O error gives
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or an empty or null filename fails with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader in the field, so a later cancel or onDestroy acts on this
		// saving loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {

			return;
		}

		try {

			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

			return;

		} catch (IOException e) {

			e.printStackTrace();
		}

		// Reached only when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus status) {

		this.status = status;

		saveStatusPref(PREF_STATUS, status);
	}


	private void saveStatusPref(String name, PlaylistStatus status) {

		SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}


	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		if (playlist == null) {

			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
		// this playlist.
		Audio525090_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(Playlist beforePlaylist, Playlist expandedPlaylist) {

		// AudioService is notified with the expanded playlist, before the null check.
		AudioService.onPlaylistExpanded(expandedPlaylist);

		if (expandedPlaylist == null) {

			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with the loaded broadcast, the static playlist is replaced before the broadcast is
		// sent.
		Audio525090_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, so receivers can tell cancelled,
		// load, expand and save failures apart. The filename and playlist id are added only when
		// they are known.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}


}
