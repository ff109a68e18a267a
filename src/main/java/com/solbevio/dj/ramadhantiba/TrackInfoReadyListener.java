/*
 * Fills the activity's track info fields from loaded TrackInfo plus the item's own title and
 * description, then refreshes the views and shows dialog 2.
 */
package com.solbevio.dj.ramadhantiba;

final class TrackInfoReadyListener
    implements TrackInfoListener {

    final AudioItem trackInfoItem;
    final Audio525091 activity;

    TrackInfoReadyListener(Audio525091 activity, AudioItem item) {
        super();
        this.activity = activity;
        trackInfoItem = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoLoading();
        activity.trackInfoTitle = trackInfoItem.title;
        // A null trackInfo is treated as a failed lookup, so artist, album and year become empty
        // strings and the dialog is still shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackInfoItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
