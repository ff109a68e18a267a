package com.solbevio.dj.ramadhantiba;

/**
 * What AudioCacheService offers as a handle. Its maps report item status changes through
 * CacheStatusListener.
 */
public interface AudioCacheApi extends ServiceHandle {

    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemState status);
    }
}
