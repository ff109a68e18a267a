package com.solbevio.dj.ramadhantiba;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem trackInfoItem;
    final Audio525091 activity;

    TrackInfoResultListener(Audio525091 activity, AudioItem item) {
        super();
        this.activity = activity;
        trackInfoItem = item;
    }

    @Override
    public final void onLoaded(MetadataInfo metadata) {
        activity.showTrackInfo(trackInfoItem, metadata);
    }

    /**
     * Only codes -3 and -1 store the failed uri on the activity. Any other code is
     * ignored.
     */
    @Override
    public final void onError(String uri, int code) {
        if (code == -3 || code == -1) {
            activity.lastFailedUri = uri;
        }
    }
}
