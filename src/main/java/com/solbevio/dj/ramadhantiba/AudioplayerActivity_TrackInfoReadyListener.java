/*
 * Fills the activity's track info fields from the loaded TrackInfo and the item, then shows dialog
 * 2. The title and description always come from the item. Artist, album and year come from the
 * TrackInfo, or are left blank when it is null.
 */
package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity_TrackInfoReadyListener implements TrackInfoListener {
  final Audio550095 activity;
  final AudioItem item;

  AudioplayerActivity_TrackInfoReadyListener(
    Audio550095 activity,
    AudioItem item
  ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed before the track info dialog, dialog 2, is shown.
    activity.removeDialog(3);
    activity.resetTrackInfoLoading();
    activity.trackInfoTitle = item.title;
    // A null TrackInfo still shows the dialog, with only the title and description filled in.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The stream status text is always blank here.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
