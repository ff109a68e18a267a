package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files directory, one start at a time in
 * arrival order, registers the map under FILENAME and answers LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.solbevio.dj.ramadhantiba.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        if (filename == null || filename.length() == 0)
        {
            result = "ERROR";
        }
        else
        {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                if (map == null)
                {
                    result = "FILE_NOT_FOUND";
                }
                else
                {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }

        Intent answer = new Intent("com.solbevio.dj.ramadhantiba.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "FILENAME", filename);
        answer.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
