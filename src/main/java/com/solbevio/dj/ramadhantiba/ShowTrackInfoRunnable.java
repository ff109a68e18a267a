/*
 * Shows the track info dialog using only the item's title and description, after clearing the
 * activity's artist, album, year and shoutcast fields.
 */
package com.solbevio.dj.ramadhantiba;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem trackInfoItem;
    final Audio525091 activity;

    ShowTrackInfoRunnable(Audio525091 activity, AudioItem item) {
        super();
        this.activity = activity;
        trackInfoItem = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the dialog is prepared before its fields are refilled, and
        // dialog 2 is shown last.
        activity.removeDialog(3);
        activity.resetTrackInfoLoading();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = trackInfoItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackInfoItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
