package com.solbevio.dj.ramadhantiba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network answers from the device's connectivity state. Callers pass no Context, so the
 * application Context is set once by the first service that starts (setAppContext); without it
 * every answer is false.
 */
public final class NetworkUtils {

    private static volatile Context appContext;

    private NetworkUtils() {
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Queued downloads start automatically only on a connected network that is not metered.
     */
    public static boolean isAutoCacheEnabled() {
        Context context = appContext;
        if (!isNetworkAvailable() || context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered();
    }
}
