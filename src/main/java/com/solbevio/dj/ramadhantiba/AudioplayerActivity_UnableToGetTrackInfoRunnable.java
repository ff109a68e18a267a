/*
 * Takes down dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solbevio.dj.ramadhantiba;

import android.widget.Toast;

final class AudioplayerActivity_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio550095 activity;

  AudioplayerActivity_UnableToGetTrackInfoRunnable(Audio550095 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(
      activity, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    ).show();
  }
}
