/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * activity as its context.
 */
package com.solbevio.dj.ramadhantiba;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio525091 activity;

    UnableToGetTrackInfoRunnable(Audio525091 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
