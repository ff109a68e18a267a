package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity$17 implements TrackInfoListener {
  final Audio550095 outer;
  final AudioItem item;

  AudioplayerActivity$17(
    Audio550095 _outer,
    AudioItem _item
  ) {
    outer = _outer;
    item = _item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed before the track info dialog, dialog 2, is shown.
    outer.removeDialog(3);
    outer.resetTrackInfoLoading();
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Genre is always blank here.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
