package com.solbevio.dj.ramadhantiba;

/**
 * Passes fetched metadata for the captured item back to the activity.
 */
final class Audio550095_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
   final Audio550095 activity;
   final AudioItem item;

   Audio550095_TrackInfoResultListener(Audio550095 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(MetadataInfo metadataInfo) {
      this.activity.showTrackInfo(this.item, metadataInfo);
   }

   @Override
   public final void onError(String uri, int code) {
      // Only codes -3 and -1 replace the stored failed uri. Any other code keeps the previous
      // value.
      if(code == -3 || code == -1) {
         this.activity.lastFailedUri = uri;
      }

   }
}
