package com.solbevio.dj.ramadhantiba;

/**
 * Passes fetched metadata for the captured item back to the activity.
 */
final class Audio550095$16 implements MetadataFetchTask.ResultListener {
   final Audio550095 activity;
   final AudioItem item;

   Audio550095$16(Audio550095 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(MetadataInfo metadataInfo) {
      this.activity.showTrackInfo(this.item, metadataInfo);
   }

   @Override
   public final void onError(String lastFetchedHTML, int responseCode) {
      // Only response codes -3 and -1 replace the stored HTML. Any other code keeps the previous
      // value.
      if(responseCode == -3 || responseCode == -1) {
         this.activity.lastFetchedHtml = lastFetchedHTML;
      }

   }
}
