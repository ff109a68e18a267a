/*
 * Runs playlist load, expand, save and cancel requests as a background intent service and reports
 * each outcome through local broadcasts. Loading reads a file through a Playlist.PlaylistLoader,
 * checks its age and stores the result in a static current playlist. Expanding rebuilds that
 * playlist with tracks from string-array resources and can then save it. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static query methods
 * can report progress without a service instance. Cancel intents are caught in onStartCommand on
 * the main thread, where they flag the loader and expander the worker thread is using.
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

public class Audio525091_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist. A
    * successful load or expand replaces it before its broadcast goes out, and expand and save both
    * start from it.
    */
   private static Playlist currentPlaylist = null;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy, on the main thread, change the loader,
    * expander and flag while onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Mirrors the last value written to preferences. broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast send its name, so it must be set before they run.
    */
   private volatile PlaylistStatus status;
   /**
    * Set only by a CANCEL intent. Load checks it after loading, and expand checks it before
    * expanding.
    */
   private volatile boolean cancelled;

   public Audio525091_PlaylistManager() {
      super("Audio525091_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD intent whose max age is 0, which turns off the age check in loadPlaylist, so a
    * playlist of any age is accepted.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.LOAD", null, context, Audio525091_PlaylistManager.class);
      intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the read playlist, or null when the load is cancelled, fails, is stale or throws.
    * STALE, NOT_FOUND and ERROR_LOADING mark the last three cases.
    */
   private Playlist loadPlaylist(String path, long maxAge) {
      this.playlistLoader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (this.playlistLoader != null) {
         try {
            // The clock is read before load, so the age is measured from when loading began, not
            // from when it ended.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, path);
            // Only a loader that is neither cancelled nor failed gets built. Otherwise null is
            // returned and the status stays as it was, normally LOADING.
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
               // For example, with a max age of one day (86,400,000 ms) and a timestamp two days
               // back, age is 172,800,000, which is over the limit, so the status becomes STALE
               // and null is returned.
               long age = now - this.playlistLoader.timestamp;
               // A positive max age rejects playlists that are too old or dated in the future
               if (maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.playlistLoader.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist here, before onHandleIntent checks for
               // cancellation, so it can hold a playlist whose load then reports
               // CANCELLED_LOADING.
               AudioService.onPlaylistLoaded(playlist);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status that setStatus last committed, or UNKNOWN when none is stored. The stored
    * text goes to valueOf, so it must be the name of a PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      SharedPreferences prefs = context.getSharedPreferences("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager", Context.MODE_PRIVATE);
      return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
   }

   /**
    * This is the prefix of the action and broadcast strings used here. The extra keys use a
    * different prefix without the Audio525091 part.
    */
   public static String getActionPrefix() {
      return "com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Needs a non-null playlist and a non-empty filename. Without them, or when save throws, the
    * status becomes ERROR_SAVING and an ERROR broadcast carries the filename if there is one.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (this.playlistLoader == null) {
            return;
         }
         try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Keeps the field and the preference in step, so broadcasts from this instance and the static
    * queries report the same value.
    */
   private void setStatus(PlaylistStatus st) {
      this.status = st;
      this.putStatusPref("STATUS", st);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent result = new Intent();
      result.setAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_SAVED");
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(result);
   }

   /**
    * commit writes synchronously, so once setStatus returns, readStatus called from another
    * component sees the new value.
    */
   private void putStatusPref(String key, PlaylistStatus value) {
      SharedPreferences sharedPrefs = this.getSharedPreferences("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager", Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
         SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
         if (sharedPrefsEditor != null) {
            sharedPrefsEditor.putString(key, value.name());
            sharedPrefsEditor.commit();
         }
      }

   }

   /**
    * Sends the current status name, plus the filename and playlist id when they are not null, so
    * receivers can tell which request failed and how.
    */
   private void broadcastError(String filename, String playlistID) {
      Intent result = new Intent();
      result.setAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.ERROR");
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         result.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistID != null) {
         result.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }

      this.broadcastManager.sendBroadcast(result);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here, and isSaving below counts it as saving too.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus st = readStatus(context);
      return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus st = readStatus(context);
      return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this manager, so it has to exist before onHandleIntent runs.
      // Its broadcasts reach only receivers in this app's process.
      this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING the loader is left alone. Otherwise an unfinished loader is
      // marked cancelled directly, the same way onStartCommand does it.
      if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename check, so even a request with an empty
            // filename passes through LOADING before ending in ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the limit defaults to one day.
            long maxAge = intent.getLongExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Any of the three cancel signals wins over the load result, so a cancelled request
               // sends an ERROR broadcast with CANCELLED_LOADING rather than PLAYLIST_LOADED or
               // PLAYLIST_NOT_LOADED.
               if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if (playlist != null) {
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast, so a receiver that calls
                     // getCurrentPlaylist gets the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", filename);
                     broadcastIntent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  return;
               }

               // A null playlist that was not cancelled lands here. The status extra holds STALE,
               // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure.
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.STATUS", this.status.name());
               broadcastIntent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(broadcastIntent);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by the last load or expand. With none, the
            // outer else sets ERROR_EXPANDING and broadcasts an ERROR with no filename or id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
               String playlistID = playlist.id;
               boolean savePlaylist = false;
               // Each id extra defaults to 0 and is passed to getStringArray, so the caller has to
               // supply ids of string-array resources. The four arrays go to addTracks side by
               // side.
               int filesResId = intent.getIntExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME");
               // A missing filename is null, which passes this test. savePlaylist then rejects it,
               // so a successful expand ends with ERROR_SAVING.
               if (!"".equals(filename) && intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  savePlaylist = true;
               }

               Playlist result = null;
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  Resources res = this.getResources();
                  if (res != null) {
                     // The expander takes the source playlist's id and name, and the properties
                     // copied below, before the tracks are added and the playlist is built.
                     this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (this.playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.folder = playlist.folder;
                        expander.title = playlist.title;
                        expander.subfolder = playlist.subfolder;
                        expander.description = playlist.description;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.ownerName = playlist.ownerName;
                        result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is checked before the result, so a cancelled expander reports
               // CANCELLED_EXPANDING even if build returned a playlist.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistID);
               } else if (result != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService hears first, then currentPlaylist is replaced and
                  // PLAYLIST_EXPANDED is sent. The optional save comes last, so when saving is
                  // asked for the final status is SAVED or ERROR_SAVING.
                  AudioService.onPlaylistExpanded(result);
                  if (result != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = result;
                     broadcastIntent.putExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.PLAYLIST_ID", result.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  if (savePlaylist) {
                     this.savePlaylist(result, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistID);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }

            return;
         }

         if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and saves the current playlist. With no playlist
            // loaded, it ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.solbevio.dj.ramadhantiba.PlaylistManager.extra.FILENAME"));
         } else if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
            ;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
         // effect while an earlier request is still inside onHandleIntent.
         if ("com.solbevio.dj.ramadhantiba.Audio525091.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
               this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            // stopSelf ends the service, which also leads to onDestroy and its own cancellation of
            // unfinished work.
            this.stopSelf();
         }
      }

      // The super call queues every intent for onHandleIntent, CANCEL included, which does nothing
      // there.
      return super.onStartCommand(intent, flags, startId);
   }

}
