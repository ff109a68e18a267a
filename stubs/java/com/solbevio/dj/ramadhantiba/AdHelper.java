package com.solbevio.dj.ramadhantiba;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. The app was built against an ad SDK that is not available here;
 * this plain class takes its place, loads no ads and keeps the ad area hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * adLayout may be null when the screen has no ad area.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen comes back; with no ad loaded there is nothing to refresh.
     */
    public static void refresh() {
    }
}
