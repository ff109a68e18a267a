package com.solbevio.dj.ramadhantiba;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem trackInfoItem;
    final Audio525091 activity;

    TrackInfoResultListener(Audio525091 activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        trackInfoItem = audioitem;
    }

    @Override
    public final void onLoaded(MetadataInfo metadata) {
        activity.showTrackInfo(trackInfoItem, metadata);
    }

    /**
     * Only error ids -3 and -1 store the returned html on the activity. Any other error is
     * ignored.
     */
    @Override
    public final void onError(String html, int errorId) {
        int lastErrorId = errorId;
        if (lastErrorId == -3 || lastErrorId == -1) {
            activity.lastBadHtml = html;
        }
    }
}
