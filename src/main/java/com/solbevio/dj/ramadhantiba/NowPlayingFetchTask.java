package com.solbevio.dj.ramadhantiba;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of a remote file, fetched over HTTP from its uri. Delivers as TrackInfoFetchTask
 * does: a MetadataInfo with the tag text as now-playing, MetadataInfo.empty() without tags, an
 * IOException on failure; listeners also get the tags as TrackInfo.
 */
class NowPlayingFetchTask extends ProgressRunnable<String> {

    private static final int TIMEOUT_MS = 10000;

    private volatile TrackInfo tags;

    NowPlayingFetchTask(ProgressRunnable.Callback callback) {
        super(callback);
    }

    NowPlayingFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            URLConnection connection = new URL(uris[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                tags = TrackInfo.read(in);
            }
            return tags != null ? tags.toMetadataInfo() : MetadataInfo.empty();
        } catch (IOException | RuntimeException e) {
            return e;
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
