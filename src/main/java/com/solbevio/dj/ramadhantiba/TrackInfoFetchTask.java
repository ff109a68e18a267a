package com.solbevio.dj.ramadhantiba;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset from its AssetFileDescriptor. Delivers a MetadataInfo with the
 * tag text as now-playing (MetadataInfo.empty() when the file has no tags), an IOException if it
 * cannot be read; listeners also get the tags as TrackInfo (null when there are none).
 */
class TrackInfoFetchTask extends ProgressRunnable<AssetFileDescriptor> {

    private volatile TrackInfo tags;

    TrackInfoFetchTask(ProgressRunnable.Callback callback) {
        super(callback);
    }

    TrackInfoFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        // createInputStream() reads only the asset's own bytes (its offset and length in the apk)
        try (InputStream in = afd.createInputStream()) {
            tags = TrackInfo.read(in);
            return tags != null ? tags.toMetadataInfo() : MetadataInfo.empty();
        } catch (IOException e) {
            return e;
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTrackInfoLoaded(tags);
        }
    }
}
