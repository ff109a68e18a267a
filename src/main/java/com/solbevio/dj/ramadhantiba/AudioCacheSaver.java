/*
 * Persists one in-memory cache map per start. The map comes only from AudioCacheService's
 * registry, so a name with no registered map yields ERROR, and the existing file is never read
 * here. The write itself is AudioCacheMap.save, and its temp-file rename runs under FILE_LOCK, the
 * same lock AudioCacheUpdater takes.
 */
package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files directory, one
 * start at a time, and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.solbevio.dj.ramadhantiba.extra.";

    private static final int NOTIFICATION_ID = 0x5a7e0001;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start promotes the service to the foreground before the intent is queued, using
        // channel "audio_cache"; the notification is not updated afterwards.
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

        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null)
        {
            try {
                // Holding FILE_LOCK keeps this write from interleaving with an AudioCacheUpdater
                // write of the same file, which would race on the shared ".tmp" name.
                synchronized (AudioCacheMap.FILE_LOCK) {
                    map.save(this, filename);
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent answer = new Intent("com.solbevio.dj.ramadhantiba.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
