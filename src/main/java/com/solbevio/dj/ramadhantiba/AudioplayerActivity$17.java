package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity$17 implements TrackInfoListener {
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$17(
    AudioplayerActivity _outer,
    AudioItem _item
  ) {
    outer = _outer;
    item = _item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before the track info dialog, dialog 2, is shown.
    outer.removeDialog(3);
    AudioplayerActivity.access$5300(outer);
    outer.trackTitle = item.title;
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    // Genre is always blank here.
    outer.trackGenre = "";
    outer.trackDescription = item.description;
    AudioplayerActivity.access$5100(outer);
    outer.showTrackInfo = true;
    AudioplayerActivity.access$5500(outer);
    outer.showDialog(2);
  }
}
