/*
 * Fills the track info fields from a loaded TrackInfo and the item, then shows dialog 2 after
 * removing dialog 3. Unlike the plain runnable, it calls prepareTrackInfoDialog after the fields
 * and views are set.
 */
package com.solbevio.dj.ramadhantiba;

final class Audio550095_TrackInfoReadyListener implements TrackInfoListener {
   final Audio550095 activity;
   final AudioItem item;

   Audio550095_TrackInfoReadyListener(Audio550095 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfoLoading();
      this.activity.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year blank, so the result looks
      // the same as having no metadata at all.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
