/*
 * Keeps an in-memory map of audio items keyed by source URI, and drives helper services that
 * download files, save and load that map under file names, and update items that live in other
 * named files. Requests arrive as start-command intents or through the bound interface, and each
 * helper reports back by local broadcast to one of four inner receivers, which update item state
 * in currentCache and send this service's own broadcasts. A static registry links file names to
 * in-memory maps, and savingFileName and loadingFileName stop a second save or load of the same
 * name while one is running. Each download handed to the downloader raises a counter and keeps the
 * service in the foreground. When tracked downloads end and the counter reaches zero, the cache is
 * saved if it changed since the last save, and the foreground state is dropped.
 */
package com.solbevio.dj.ramadhantiba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The binder returned from onBind wraps this instance. Bound clients therefore call the same
 * methods that the start-command actions below reach.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the file the current map belongs to. It is empty until setCurrentFile assigns it. It
     * is the fallback name for the SAVE_CACHE and LOAD_CACHE actions. It is the key under which
     * saveCurrentCache registers the map. Downloader replies compare against it to decide whether
     * they concern the current list.
     */
    private String currentFileName = "";

    /**
     * If this is non-empty when a save ends (saved, cancelled or failed), the saver receiver
     * starts a load of this name and then clears it. loadCache also clears it when it starts a
     * load of the same name.
     */
    private String queuedFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the file whose save is running, or empty. startSaver skips a request for this same
     * name. Saver broadcasts are handled only when they name this file. A new save under a
     * different name replaces it, so replies for the earlier name are then ignored.
     */
    private String savingFileName;

    /**
     * Name of the file whose load is running, or empty. loadCache skips that name while it is set.
     * Load replies other than merge-and-delete ones act only on this name, except LOADED, which
     * matches currentFileName instead.
     */
    private String loadingFileName;

    /**
     * Gets each status change after the STATUS_CHANGE broadcast has been sent. When this is null,
     * the broadcast is the only notice.
     */
    private AudioCacheApi.CacheStatusListener externalListener;

    /**
     * Assigned in onCreate, before any receiver is registered. Every broadcast this service sends
     * or receives passes through this in-process manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Raised once per download that downloadFile hands to the downloader, and lowered as tracked
     * downloads end. It is clamped at 0. Reaching 0 saves the cache if it changed and drops the
     * foreground state.
     */
    private int activeDownloads;

    /**
     * Used to post progress updates under the same notification id that startForeground uses, so
     * those updates replace the foreground notification.
     */
    private NotificationManager notificationManager;

    /**
     * Built once on first use and then reused. Each download and progress update changes the same
     * builder, and its settings carry over between builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * tracks downloads in order to control Service lifecycle
     */
    private Set<String> pendingDownloads;

    /**
     * Each call must be matched by exactly one decrement in a receiver; otherwise the counter
     * never reaches zero and the service stays in the foreground. Calling startForeground again
     * with the same id replaces the notification shown.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Size argument given to every AudioCacheMap this service creates. What the number bounds is
     * defined by AudioCacheMap.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Turns delete results reported by a map into broadcasts. Success sends DELETED with the URI
     * and path. Failure sends ERROR with a localized message that names the path. The callback is
     * attached to every map this service creates or adopts.
     */
    private AudioCacheMap.CacheDeleteListener  deleteCallback = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public void onDelete(String uri, String path, boolean result) {

            if (result) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set when the object is constructed. onCreate replaces it if it is null or the EMPTY
     * constant, and setCurrentFile and the merge path later swap it for other maps.
     */
    private AudioCacheMap                       currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * A null or empty name is ignored. A null cache removes the entry for the name instead of
     * storing it. The registry is created on first use as a ConcurrentHashMap, so this static
     * state is shared by every instance in the process. Example: registerCache("a", map) stores
     * map; registerCache("a", null) then drops it.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null)
            {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Retrieves a cache from the registry
     * @param filename identifier of the file
     * @return cache registered under the given filename, or null
     */
    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for a null or empty name, before anything has ever been registered, or when
        // nothing is stored under the name.
        AudioCacheMap rval = null;

        if (filename != null && filename.length() > 0 && cacheRegistry != null)
        {
            rval = cacheRegistry.get(filename);
        }

        return rval;
    }

    /**
     * Static, so its entries outlive any one service instance. onDestroy does not clear it, and a
     * map registered by a save or merge stays reachable here while the process lives.
     */
    private static Map<String, AudioCacheMap>   cacheRegistry;

    /**
     * Time in milliseconds at which the saver reported a save of savingFileName; it starts at 0.
     * It is compared with lastChangeTime and changes nothing else.
     */
    private long                                lastSaveTime;

    /**
     * Time in milliseconds of the last status change, load or merge. Example: a change at 1000 and
     * a save at 1500 count as unchanged; a new change at 1600 counts as changed again.
     */
    private long                                lastChangeTime;

    /**
     * Attached as the status listener of every map this service creates or adopts. Each change
     * stamps lastChangeTime, sends STATUS_CHANGE carrying the enum constant name and the URI, and
     * then calls externalListener.
     */
    private CacheStatusListener                 statusCallback = new CacheStatusListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemState status) {
            // This stamp is what makes saveIfChanged and ONLY_IF_CHANGED save requests act.
            // Without it, a status change alone would never trigger a save.
            lastChangeTime = System.currentTimeMillis();

            // broadcast
            Intent intent = new Intent();
            intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant name, so receivers must compare it against
            // CacheItemState names.
            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.STATUS", status.name());
            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            // pass-through to optional external listener
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    //
    //  Life Cycle Methods
    //

    @Override
    public IBinder onBind(Intent intent) {

        // A new binder wrapping this service is returned on each call. Every client reaches the
        // same instance and the same currentCache.
        return new CacheServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        // Receivers are registered only after broadcastManager is set. Any broadcast, including a
        // status change, needs that manager.
        super.onCreate();

        // NetworkUtils gets a context here, before downloadFile or deleteFile can ask it whether a
        // network is available.
        NetworkUtils.setAppContext(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)AudioCacheService.this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on. The id "audio_cache" must match the channel
        // id given to the notification builder, or the download notification has no channel on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    AudioCacheService.this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel stays quiet: low importance, hidden on the lock screen, and no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Ensures the status listener below is set on a real map. A null map or the EMPTY constant
        // is swapped for a fresh one first.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        currentCache.statusListener = statusCallback;

        // Listens for the five downloader outcomes. DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED
        // and ERROR all go to FileDownloaderReceiver.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Registers the saver receiver and starts savingFileName as an empty string. No save is
        // then treated as running, and startSaver compares new names against that empty value.
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solbevio.dj.ramadhantiba.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solbevio.dj.ramadhantiba.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solbevio.dj.ramadhantiba.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // The loader receiver handles LOADED, FILE_NOT_FOUND, CANCELLED and ERROR for plain loads
        // and for merge-and-delete loads alike.
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // The updater receiver closes out downloads whose items were written into another named
        // file rather than into the current map.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper reply can change state while the service
        // tears down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save and load names together with their receivers leaves no operation
            // marked as running.
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache and currentFileName are still set, because startSaver needs
        // both. With an empty currentFileName nothing is saved. The saver reply is not received
        // here, since its receiver is already gone.
        saveIfChanged();

        if (currentCache != null)
        {
            // The map may stay reachable through the static registry. Clearing its listeners keeps
            // it from calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action are used without null checks, so every start command must
        // carry one of the actions below.
        String action = intent.getAction();

        // START takes no step here. Its start command only brings the service up or keeps it
        // running.
        if (action.equals("com.solbevio.dj.ramadhantiba.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.solbevio.dj.ramadhantiba.AudioCache.action.SAVE_CACHE"))
        {
            // With no FILENAME extra, the save targets currentFileName. If that is empty too, the
            // name stays empty and startSaver ignores it.
            String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                else
                    filename = "";
            }

            // The flag defaults to false, so a plain SAVE_CACHE always saves. With it set, the
            // save runs only when hasChangedSinceSave is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChangedSinceSave())
                saveNamedCache(filename);
        }
        else if (action.equals("com.solbevio.dj.ramadhantiba.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as the save branch: a missing name becomes currentFileName. An empty
            // result is ignored by loadCache.
            String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                else
                    filename = "";
            }

            loadCache(filename);
        }
        else if (action.equals("com.solbevio.dj.ramadhantiba.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.solbevio.dj.ramadhantiba.AudioCache.action.DOWNLOAD"))
        {
            // Forwards the download extras to downloadFile. The result is discarded, so the sender
            // learns the outcome only from broadcasts.
            String uri = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI");
            boolean reload = intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.OVERWRITE", false);
            boolean autoplayParam = intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY_INTENT");
            downloadFile(uri, reload, autoplayParam, autoplayIntent);
        }
        else if (action.equals("com.solbevio.dj.ramadhantiba.AudioCache.action.DELETE"))
        {
            // Deletes the cached file of this URI through deleteFile. That method does nothing
            // unless the item is marked downloaded and a network is available.
            String uri = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI");
            deleteFile(uri);
        }

        // Not sticky: if the process is killed, the system does not restart the service unless
        // start commands are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts the cache saver for the current cache under the given file name
     * @param filename name of the file to save
     */
    private void saveNamedCache(String filename)
    {
        // Always saves currentCache, whatever the name. Saving under a name other than
        // currentFileName registers the current map under that name as well.
        startSaver(filename, currentCache);
    }

    /**
     * Starts the cache saver for the specified file
     * @param filename name of the file to save
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Skips a null or empty name, a null map, and a name already being saved. The map is
        // registered under the name before the saver starts, and savingFileName is set before the
        // start so that a repeated request is dropped.
        if (filename != null && filename.length() > 0 && cache != null)
        {
            // don't start a second save of the same file
            if (! filename.equals(savingFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, cache);
                intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME", filename);

                savingFileName = filename;

                // Started as a foreground service. From API 26 on, the saver must call
                // startForeground soon after starting.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Tells listeners that a URI now has a local file at pathname. Both the downloader and the
     * updater receivers send this.
     */
    private void broadcastDownloaded(String uri, String pathname)
    {
        Intent intent = new Intent();
        intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", uri);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when a download is skipped because the file is already present. It
     * carries the existing path.
     */
    private void broadcastAlreadyInCache(String uri, String pathname)
    {
        Intent intent = new Intent();

        intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", uri);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH", pathname);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is deleted. Both deleteFile and deleteCallback use it.
     */
    private void broadcastDeleted(String uri, String pathname)
    {
        Intent intent = new Intent();
        intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", uri);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH", pathname);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load finishes, and also when a merge-and-delete finishes. In the merge case it
     * carries the merged source name.
     */
    private void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named file is cancelled.
     */
    private void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tell which file or item
     * failed.
     */
    private void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the localized message together with the file or URI it concerns. deleteFile and
     * deleteCallback use it for failed deletions.
     */
    private void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the filename of the current cache
     * @param filename identifier of the current cache
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        // Without a registered map, a fresh one is registered under the name and filled later by
        // loadCache. A registered map is adopted instead. When merge is set and the maps differ,
        // the fresh or registered map first receives currentCache through merge.
        AudioCacheMap playlistCache = getCache(filename);
        // The result is null when the name is empty or nothing is registered under it. With an
        // empty name, registerCache and loadCache both ignore it, so a fresh unnamed map becomes
        // current.
        if (playlistCache == null)
        {
            // create new map; with merge set it takes in the current items
            AudioCacheMap previousCache = currentCache;
            // The earlier map stops being current even when merge is false. Its items then stay
            // only where that map is registered.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            // merge is called on the new map, with the earlier map as its argument.
            if (merge)
                currentCache.merge(previousCache);

            // register the new map
            registerCache(filename, currentCache);

            // attempt to populate from cache file
            loadCache(filename);
        }
        else
        {
            //
            // populate cache from registered (in-memory) map
            //
            playlistCache.deleteListener = deleteCallback;
            // An adopted map gets this service's listeners, replacing any that were set on it
            // before.
            playlistCache.statusListener = statusCallback;

            // Skipped when the maps are the same object, so a map is never merged into itself.
            // This is what happens when the LOADED receiver re-adopts a map that is already
            // current.
            if (merge && currentCache != null && playlistCache != currentCache)
                playlistCache.merge(currentCache);
            currentCache = playlistCache;
        }

        // Assigned before control returns to the main thread, where the loader's LOADED broadcast
        // is delivered. That broadcast therefore compares against the new name.
        currentFileName = filename;
    }

    /**
     * The map is registered under its name first. A later getCache for that name, such as when
     * switching back, then finds this in-memory map instead of starting a load.
     */
    private void saveCurrentCache()
    {
        // register the current map
        registerCache(currentFileName, currentCache);

        // save the map to disk
        saveNamedCache(currentFileName);
    }

    /**
     * Skips a null or empty name and a name whose load is still running. The loader is started as
     * a plain service. Starting a load of the queued name clears queuedFileName, so it is not
     * loaded a second time after a save.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME", filename);

            loadingFileName = filename;

            startService(intent);

            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Stores the flag "notfound_" plus the name as a private preference, written asynchronously by
     * apply. Nothing in this class clears the flag, so mergeAndDelete keeps skipping that name.
     */
    private static void markNotFound(Context ctx, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name that was never marked.
     */
    private static boolean isMarkedNotFound(Context ctx, String filename)
    {
        boolean rval = false;

        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                rval = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }

        return rval;
    }

    /**
     * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
     * Both stamps start at 0, so a fresh instance reports no change until something happens.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves currentCache under currentFileName. An empty name, or a save of that name already
     * running, makes this do nothing.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Switches to the specified cache file, loading the file if necessary
     * @param filename name of file to load (or relative path)
     */
    public void switchToFile(String filename)
    {
        // filename must not be null. An empty name is ignored. Switching to the current name does
        // nothing. Example: from "a" to "b", the map is registered and a save of "a" starts, then
        // "b" is adopted from the registry or loaded. From an unnamed current map to "a", the
        // items are merged into a's map instead.
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (! filename.equals(currentFileName))
                {
                    if (currentFileName != null && currentFileName.length() > 0)
                    {
                        // save first...
                        saveCurrentCache();
                    }
                    else
                    {
                        // currentCache will be the destination of loader population
                        setCurrentFile(filename, true);

                        return;
                    }
                }
                else
                    return;
            }

            // Also reached when currentCache is null, in which case the target map is adopted or
            // created without a merge.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Each read method falls back when there is no current map. getItem returns CacheItem.empty(),
     * the flag methods return false, and the name and path methods return an empty string.
     */
    public CacheItem getItem(String uri)
    {
        CacheItem rval;

        if (currentCache != null)
            rval = currentCache.getItem(uri);
        else
            rval = CacheItem.empty();

        return rval;
    }

    public boolean hasItem(String uri)
    {
        boolean rval = false;

        if (currentCache != null)
            rval = currentCache.hasItem(uri);

        return rval;
    }

    public boolean isDownloaded(String uri)
    {
        boolean rval = false;

        if (currentCache != null)
            rval = currentCache.isDownloaded(uri);

        return rval;
    }

    public String getFilePath(String uri)
    {
        String rval = "";

        if (currentCache != null)
            rval = currentCache.getFilePath(uri);

        return rval;
    }

    public String getCachedFileName(String uri)
    {
        String rval = "";

        if (currentCache != null)
            rval = currentCache.getFileName(uri);

        return rval;
    }

    public String getCacheDirectory()
    {
        String rval = "";

        if (currentCache != null)
            rval = currentCache.getDirectory();

        return rval;
    }

    /**
     * Path of a cached file given its bare name (CacheItem.fileName) in the cache directory.
     */
    public String getCacheFilePath(String fileName)
    {
        // Joins the cache directory and the name with a slash. Example: directory "dir" and name
        // "a.mp3" give "dir/a.mp3". With no current map the result is "/a.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    public void setPinned(String uri, boolean flag)
    {
        // Sets the map's downloaded flag for the URI, nothing more.
        if (currentCache != null)
            currentCache.setDownloaded(uri, flag);
    }

    public void setProgress(String uri, int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(uri, progress);
    }

    public void setProgressWithStatus(String uri, int progress, CacheItem.CacheItemState status)
    {
        // Sets progress and status in a single map call, unlike calling setProgress and then
        // setStatus.
        if (currentCache != null)
            currentCache.setProgressAndStatus(uri, progress, status);
    }

    public void setStatus(String uri, CacheItem.CacheItemState status)
    {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    private NotificationCompat.Builder     getNotificationBuilder()
    {
        // Builds the notification once, on the application context and channel "audio_cache". It
        // only alerts once, is ongoing so users cannot swipe it away while downloads run, and
        // shows no time.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Downloads a file to filesystem
     * @param uri location of file to download
     * @param overwrite flag that skips the check for a file already in the cache
     * @param autoplay flag passed to the downloader to send the autoplay intent when done
     * @param autoplayIntent intent sent when the download completes and autoplay is set
     * @return true if the file is already pending, queued for download or is already in the download location, else false.
     */
    public boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returns true without a new request when the URI is pending, or when an existing file
        // satisfies it. Returns false when there is no current map, the URI is empty, or no
        // network is available.
        boolean rval = false;

        if (isPendingDownload(uri)) {
            rval = true;
        } else {
            if (currentCache != null && uri != null && uri.length() > 0) {
                // A missing overwrite flag accepts a file marked downloaded only if it still
                // exists on disk. A marked file that has vanished falls through to a fresh
                // download.
                if (!overwrite && currentCache.isDownloaded(uri)) {
                    String loc = currentCache.getFilePath(uri);
                    if (new File(loc).exists()) {
                        currentCache.setStatus(uri, CacheItem.CacheItemState.READY);
                        broadcastAlreadyInCache(uri, loc);
                        rval = true;
                    }
                }

                if (!rval) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        // The item is QUEUED before the request is sent, so cancelDownload can act
                        // on it before any DOWNLOADING reply arrives.
                        currentCache.setStatus(uri, CacheItem.CacheItemState.QUEUED);

                        // make sure local directory exists
                        new File(currentCache.getDirectory()).mkdirs();

                        // assign the local file name of the item
                        String name = currentCache.createFileName(uri);
                        // The new local name is stored on the item before TO_PATH is read back
                        // from the map below.
                        currentCache.setFileName(uri, name);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", uri);
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH", currentCache.getFilePath(uri));
                        // The request asks for audio media types and lists text/html as
                        // unacceptable, so the downloader can reject HTML responses.
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", autoplay);
                        // The current list's name goes with the request. Replies can then be
                        // matched to it even after a switch to another file.
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets OVERWRITE false. This method's overwrite
                        // argument only decides whether the already-cached check above is skipped.
                        intent.putExtra("com.solbevio.dj.ramadhantiba.extra.OVERWRITE", false);

                        // exclude some sources
                        ArrayList<String> types = new ArrayList<String>();
                        types.add("text/html");
                        intent.putStringArrayListExtra("com.solbevio.dj.ramadhantiba.extra.UNACCEPTABLE_MIME_TYPES", types);

                        // Only a download handed to the downloader raises the counter, which its
                        // end lowers again.
                        startForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        // The counter is raised before the downloader starts. It is lowered by the
                        // DOWNLOADED, CANCELLED or ERROR reply, or by the updater's reply.
                        startService(intent);

                        // The URI is marked pending after the start. Replies arrive later on the
                        // main thread, so they see this entry.
                        addPendingDownload(uri);

                        rval = true;
                    }
                }
            }
        }

        return rval;
    }

    /**
     * Downloads the file without overwriting and without autoplay
     * @param uri URI of file to download
     * @return true if command was successfully sent, else false
     */
    public boolean download(String uri)
    {
        // Uses the defaults: no overwrite, no autoplay and no autoplay intent. The result is that
        // of downloadFile.
        return downloadFile(uri, false, false, null);
    }

    private void addPendingDownload(String uri)
    {
        // The set is created on first use, and the receivers set it back to null once it empties.
        // Adding the same URI twice keeps a single entry.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    boolean isPendingDownload(String uri)
    {
        // Returns false for a null URI and when no downloads are tracked.
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Requests cancel operation on the indicated file download if it is currently pending.
     * @param uri location of file to cancel
     */
    public void cancelDownload(String uri)
    {
        // Only QUEUED or DOWNLOADING items get a cancel request. The status is not changed here;
        // the CANCELLED reply from the downloader sets it and lowers the counter.
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheItemState status = currentCache.getStatus(uri);
            if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING)
            {
                Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", uri);
                intent.putExtra("com.solbevio.dj.ramadhantiba.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file
     * @param uri location of file to delete
     * @return true if the file is in the cache and its deletion was requested, else false
     */
    public boolean deleteFile(String uri) {

        boolean rval = false;

        // Does nothing unless a network is available. It returns true for any item marked
        // downloaded, even when its path is empty and nothing is deleted.
        if (currentCache != null && uri != null && uri.length() > 0 && NetworkUtils.isNetworkAvailable()) {
            if (currentCache.isDownloaded(uri))
            {
                final String filename = currentCache.getFilePath(uri);
                if (filename != null && filename.length() > 0)
                {
                    // An existing file is deleted off the main thread. The item flags and the
                    // DELETED or ERROR broadcast follow in the callback. A missing file only has
                    // its flags reset, and no broadcast is sent.
                    if (new File(filename).exists())
                    {
                        new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    currentCache.setDownloaded(uri, false);
                                    currentCache.setStatus(uri, CacheItem.CacheItemState.READY);

                                    broadcastDeleted(uri, filename);
                                } else {
                                    broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        }).execute(filename);
                    }
                    else
                    {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setStatus(uri, CacheItem.CacheItemState.READY);
                    }
                }

                rval = true;
            }
        }

        return rval;
    }

    /**
     * Copies item data to the main cache
     * @param filename location of the file containing one or more items
     */
    public void mergeAndDelete(String filename)
    {
        // filename must not be null. Names marked not found and the current name are skipped. The
        // result arrives as a loader broadcast with MERGE_AND_DELETE set, which the loader
        // receiver handles.
        if (filename.length() > 0)
        {
            if (!isMarkedNotFound(this, filename))
            {
                if (! filename.equals(currentFileName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME", filename);
                    intent.putExtra("com.solbevio.dj.ramadhantiba.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    //
    //  Helper classes
    //

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Replies that name the current list are always handled. Replies for other lists are
            // handled against currentCache only when it holds the URI.
            String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.AUDIO_CACHE_FILENAME");

            boolean current = (filename != null && filename.equals(currentFileName));

            if ("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || currentCache.hasItem(uri)))
                {
                    String pathname = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH");

                    // A URI marked pending here without a matching downloadFile call still lowers
                    // the counter when it ends. The clamp at zero keeps that from going negative.
                    currentCache.setStatus(uri, CacheItem.CacheItemState.DOWNLOADING);

                    // track downloads to control Service lifecycle
                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH", pathname);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }

            }
            if ("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (current || currentCache.hasItem(uri))
                    {
                        String pathname = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH");

                        // The item is marked downloaded before its status changes, so anything
                        // reacting to the DOWNLOADED status sees the flag already set.
                        currentCache.setDownloaded(uri, true);
                        currentCache.setStatus(uri, CacheItem.CacheItemState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A sender that was cancelled is ignored, and the download
                                    // still completes normally.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URI is removed from the pending set below,
                        // which would make isPendingDownload false.
                        boolean trackedDownload = current || isPendingDownload(uri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, pathname);

                        // Only tracked downloads lower the counter. At zero the cache is saved if
                        // changed, and stopForeground(true) removes the download notification.
                        if (trackedDownload) {

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // external filename, AudioCacheUpdater updates the song item in that file
                    if (! current) {

                        String pathname = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH");

                        // A reply for another list starts the updater only when the list name, the
                        // URI and the path are all non-empty. If currentCache also holds the URI,
                        // both the branch above and this one run.
                        if (filename != null && !filename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                pathname != null && !pathname.isEmpty()) {

                            Intent updaterIntent = new Intent("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied onto the updater request. The three entries below
                                // then set the updater's own keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.KEY", uri);
                            updaterIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.PATH", pathname);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (current || currentCache.hasItem(uri))
                    {
                        // The byte counts default to 0 and are narrowed to int for the progress
                        // bar. A total of 0 gives a bar with maximum 0. Example: 1,500,000 of
                        // 3,000,000 shows half.
                        long progress = intent.getLongExtra("com.solbevio.dj.ramadhantiba.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.solbevio.dj.ramadhantiba.extra.TOTAL_BYTES", 0);

                        String pathname = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.TO_PATH");

                        String displayFilename = "";

                        if (pathname != null)
                        {
                            // Takes the text after the last '/', or failing that after the last
                            // '\\', or else the whole path. Example: "dir/song.mp3" becomes
                            // "song.mp3".
                            int slash = pathname.lastIndexOf('/');
                            if (slash < 0)
                                slash = pathname.lastIndexOf('\\');

                            if (slash >= 0)
                                displayFilename = pathname.substring(slash + 1);
                            else
                                displayFilename = pathname;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayFilename)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Reuses the foreground notification id, so the progress replaces the text
                        // shown by startForegroundNotification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || currentCache.hasItem(uri)))
                {
                    // The item is set to CANCELLED whenever the reply concerns a known item. The
                    // pending set and the counter change only for tracked downloads.
                    currentCache.setStatus(uri, CacheItem.CacheItemState.CANCELLED);

                    // only for current filename or if already pending, because
                    // queued downloads from other lists may exist
                    if (current || isPendingDownload(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || currentCache.hasItem(uri)))
                {
                    // A reply with a message is re-sent as ERROR carrying that message and no FILE
                    // extra. Without a message, broadcastError sends an empty FILE.
                    currentCache.setStatus(uri, CacheItem.CacheItemState.ERROR);

                    String errorMessage = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // only for current filename or if already pending, because
                    // queued downloads from other lists may exist
                    if (current || isPendingDownload(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies naming savingFileName. Each outcome clears savingFileName and then
     * starts any load waiting in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solbevio.dj.ramadhantiba.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // lastSaveTime takes the time this report arrives, not the time the saver
                    // started.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solbevio.dj.ramadhantiba.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later save of the same name is no longer skipped by startSaver.
                    savingFileName = "";

                    // A load deferred in queuedFileName starts only here, once the save has ended.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Cancellation is announced with the file name, while the error branch below
                    // uses broadcastError, which carries no name.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tells plain loads apart from merge-and-delete loads by the MERGE_AND_DELETE extra. Plain
     * loads are matched against currentFileName or loadingFileName. Merge requests are matched
     * only by the source name they carry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the specified cache into the current cache
                        if (filename.length() > 0)
                        {
                            if (! filename.equals(currentFileName))
                            {
                                // A merge needs a map registered under the source name; without
                                // one the reply is ignored. The source map gets this service's
                                // listeners, takes in the current map, and then becomes current
                                // under currentFileName.
                                AudioCacheMap mergeCache = getCache(filename);
                                if (mergeCache != null)
                                {
                                    // merge the loaded item cache with the current one
                                    if (mergeCache != null)
                                    {
                                        mergeCache.deleteListener = deleteCallback;
                                        mergeCache.statusListener = statusCallback;

                                        if (mergeCache != currentCache && currentCache != null)
                                            mergeCache.merge(currentCache);
                                        currentCache = mergeCache;

                                        // Replaces the registry entry for the current name with
                                        // the merged map. With an empty currentFileName the
                                        // registry is left unchanged.
                                        registerCache(currentFileName, currentCache);
                                    }

                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. The file is deleted only if it exists, and
                                    // the result of the deletion is ignored.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    final String pathname = file.getAbsolutePath();
                                    if (file.exists())
                                    {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {

                                            @Override
                                            public void onResult(boolean result) {
                                                // result is not used
                                            }
                                        });

                                        deleteTask.execute(pathname);
                                    }

                                    // Marks the source as done, so later mergeAndDelete calls for
                                    // it start no loader. The registry entry for it is dropped
                                    // just after.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0)
                                    {
                                        if (cacheRegistry != null)
                                            cacheRegistry.remove(filename);
                                    }

                                    // Stamps a change so the merged map counts as unsaved, and the
                                    // next saveIfChanged writes it.
                                    lastChangeTime = System.currentTimeMillis();

                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFileName))
                        {
                            // loadingFileName is cleared only after this call. If no map is
                            // registered under the name, the loadCache inside setCurrentFile sees
                            // the same name still loading and does not start another load.
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedFileName))
                                queuedFileName = "";

                            // Marks the loaded and merged map as changed, so it is written out by
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");

                // A missing merge source is only marked not found, with no error broadcast. A
                // missing plain load reports an error if it is the load running now.
                if (intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.FILENAME");

                // Errors from merge-and-delete loads are dropped without any broadcast. Plain load
                // errors are reported only for the load running now.
                if (! intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Closes out downloads whose items belong to another named file. The pending set and the
     * counter change only for URIs still tracked. SAVED also handles autoplay and the DOWNLOADED
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.PATH");

                    // The autoplay extras come from the updater's reply, which received all the
                    // downloader extras when the request was sent.
                    if (intent.getBooleanExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solbevio.dj.ramadhantiba.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // When currentCache also held the URI, the downloader receiver already removed
                    // it from the pending set and lowered the counter. This branch then only
                    // broadcasts.
                    if (isPendingDownload(key))
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.KEY");
                if (key != null && key.length() > 0) {

                    // CANCELLED only updates the bookkeeping. No broadcast is sent, and the item
                    // in the other file is left as the updater left it.
                    if (isPendingDownload(key)) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                    }
                }
            } else if ("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.solbevio.dj.ramadhantiba.extra.KEY");
                if (key != null && key.length() > 0) {

                    // ERROR, like CANCELLED, only drops the URI from the pending set and lowers
                    // the counter. No error broadcast is sent.
                    if (isPendingDownload(key)) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                    }
                }
            }
        }
    }

}
