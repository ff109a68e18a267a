/*
 * Unlike AudioCacheSaver, this works even when no map is registered. It falls back to the stored
 * file and then to an empty map, so a download that finishes after its map left memory is still
 * recorded. The lookup, change and save form one FILE_LOCK section, so no other FILE_LOCK write of
 * that file lands between the read and the write.
 */
package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY = uri, PATH = file) as downloaded in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and writes that file. It uses the registered
 * map of that name, else the file's contents. Answers SAVED or ERROR with all start extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.solbevio.dj.ramadhantiba.extra.";

    private static final int NOTIFICATION_ID = 0x5a7e0002;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";

        // A missing or empty extra skips all file work and answers ERROR.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0)
        {
            try {
                synchronized (AudioCacheMap.FILE_LOCK) {
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null)
                        map = AudioCacheMap.load(this, filename);
                    if (map == null)
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                    // Only the last path segment is kept, because AudioCacheMap builds full paths
                    // from its shared directory; for example, PATH ".../audio/song.mp3" stores
                    // "song.mp3".
                    map.setFileName(key, new File(path).getName());
                    map.setDownloaded(key, true);
                    // setStatus also notifies the map's statusListener and trims the map. Trimming
                    // can evict the oldest entries beyond the map's size and delete their
                    // downloaded files.
                    map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                    map.save(this, filename);
                }
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }

        Intent answer = new Intent("com.solbevio.dj.ramadhantiba.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras are copied back, so receivers can tell which KEY and PATH the answer is
        // about.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
