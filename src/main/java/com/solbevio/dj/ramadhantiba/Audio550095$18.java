package com.solbevio.dj.ramadhantiba;

final class Audio550095$18 implements Runnable {
   final Audio550095 activity;
   final AudioItem item;

   Audio550095$18(Audio550095 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Fallback with no fetched info: only the item's title and description are filled in, and the
    * other fields are blanked.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio550095.access$5300(this.activity);
      Audio550095.access$5500(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio550095.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
