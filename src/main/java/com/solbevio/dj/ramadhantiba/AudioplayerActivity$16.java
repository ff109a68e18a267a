package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity$16 implements MetadataFetchTask.ResultListener {
  final Audio550095 outer;
  final AudioItem item;

  AudioplayerActivity$16(
    Audio550095 _outer,
    AudioItem _item
  ) {
    outer = _outer;
    item = _item;
  }

  @Override
  public final void onLoaded(MetadataInfo _info) {
    // Passes the loaded metadata to the activity together with the item it belongs to.
    outer.showTrackInfo(item, _info);
  }

  @Override
  public final void onError(String _uri, int _error) {
    // Only error codes -3 and -1 record the failed URI. All other codes are ignored.
    if (_error == -3 || _error == -1) {
      outer.lastFetchedHtml = _uri;
    }
  }
}
