package com.solbevio.dj.ramadhantiba;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
  final Audio550095 outer;

  AudioplayerActivity$19(Audio550095 _outer) {
    outer = _outer;
  }

  @Override
  public final void run() {
    // Removes dialog 3 and tells the user the track info could not be fetched.
    outer.removeDialog(3);
    Toast.makeText(
      outer, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    ).show();
  }
}
