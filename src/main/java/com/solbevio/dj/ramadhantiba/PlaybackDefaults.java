package com.solbevio.dj.ramadhantiba;

import android.content.Context;

/**
 * Defaults for the share text when nothing is playing. Index 0, the only one, names the app.
 */
public final class PlaybackDefaults {

    private PlaybackDefaults() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The name for the given default index; the app's label.
     */
    public static String getDefaultName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
