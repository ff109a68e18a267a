/*
 * Failure path for a track info request: unlike the track info listeners, it leaves every
 * trackInfo field and showingTrackInfo as they were.
 */
package com.solbevio.dj.ramadhantiba;

import android.widget.Toast;

final class Audio550095_UnableToGetTrackInfoRunnable implements Runnable {
   final Audio550095 activity;

   Audio550095_UnableToGetTrackInfoRunnable(Audio550095 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Closes dialog 3 and shows a long toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
