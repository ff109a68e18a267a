/*
 * Shows track info for an item without fetched metadata: it removes dialog 3, fills in only the
 * title and description, and blanks the other fields.
 */
package com.solbevio.dj.ramadhantiba;

final class AudioplayerActivity_ShowTrackInfoRunnable implements Runnable {
  final Audio550095 activity;
  final AudioItem item;

  AudioplayerActivity_ShowTrackInfoRunnable(
    Audio550095 activity,
    AudioItem item
  ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.resetTrackInfoLoading();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    // Cleared so that values from a previously shown item do not linger in the dialog.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
