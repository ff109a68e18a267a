package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity$18 implements Runnable {
  final Audio550095 outer;
  final AudioItem item;

  AudioplayerActivity$18(
    Audio550095 _outer,
    AudioItem _item
  ) {
    outer = _outer;
    item = _item;
  }

  @Override
  public final void run() {
    // Fallback that shows the info dialog with only the item's title and description; every other
    // field is cleared.
    outer.removeDialog(3);
    outer.resetTrackInfoLoading();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
