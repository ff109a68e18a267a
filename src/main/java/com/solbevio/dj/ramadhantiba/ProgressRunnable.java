package com.solbevio.dj.ramadhantiba;

import android.os.AsyncTask;

/**
 * A track-info task: execute(params...) returns at once, the work runs on a worker thread and the
 * result is delivered on the main thread, once. AsyncTask calls onPostExecute only for a run that
 * was not cancelled, so nothing is delivered after cancel(true).
 */
abstract class ProgressRunnable<P> extends AsyncTask<P, Void, Object> {

    public interface Callback {
        void showProgressRunnerResults(Object result);
    }

    private final Callback callback;
    final TrackInfoListener listener;

    ProgressRunnable(Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    ProgressRunnable(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /** result: a MetadataInfo, or an Exception / null on failure. */
    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.showProgressRunnerResults(result);
        }
        if (listener != null) {
            listener.onTrackInfo(result instanceof MetadataInfo ? (MetadataInfo) result : null);
        }
    }
}
