package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity$18 implements Runnable {
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$18(
    AudioplayerActivity _outer,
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
    AudioplayerActivity.access$5300(outer);
    AudioplayerActivity.access$5500(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackGenre = "";
    outer.trackDescription = item.description;
    AudioplayerActivity.access$5100(outer);
    outer.showTrackInfo = true;
    outer.showDialog(2);
  }
}
