/*
 * Passes a metadata fetch result for one item to the activity: a successful load shows its track
 * info, while an error only records the failing uri.
 */
package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
  final Audio550095 activity;
  final AudioItem item;

  AudioplayerActivity_TrackInfoResultListener(
    Audio550095 activity,
    AudioItem item
  ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(MetadataInfo metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String uri, int code) {
    // Any other error code leaves lastFailedUri as it was.
    if (code == -3 || code == -1) {
      activity.lastFailedUri = uri;
    }
  }
}
