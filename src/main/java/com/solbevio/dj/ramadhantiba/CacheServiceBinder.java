package com.solbevio.dj.ramadhantiba;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. It hands the bound client the service instance through
 * serviceRef; the reference is weak so a client holding the binder does not keep a destroyed
 * service alive.
 */
public class CacheServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public CacheServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
