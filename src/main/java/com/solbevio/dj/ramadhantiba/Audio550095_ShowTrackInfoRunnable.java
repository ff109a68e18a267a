/*
 * Shows the track info dialog for an item using only the item's own title and description. It
 * removes dialog 3, resets loading, prepares the dialog, blanks artist, album, year and shoutcast,
 * refreshes the views and then shows dialog 2.
 */
package com.solbevio.dj.ramadhantiba;

final class Audio550095_ShowTrackInfoRunnable implements Runnable {
   final Audio550095 activity;
   final AudioItem item;

   Audio550095_ShowTrackInfoRunnable(Audio550095 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfoLoading();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
