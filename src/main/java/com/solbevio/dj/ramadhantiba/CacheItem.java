package com.solbevio.dj.ramadhantiba;

/**
 * One entry of an AudioCacheMap: a remote uri, the bare name of its cached file, whether the file
 * is downloaded (pinned), the item's state and its playback resume position (progress).
 */
public class CacheItem {

    /**
     * Item states. The names go out in STATUS_CHANGE broadcasts and into the cache file.
     */
    public enum CacheItemState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    String uri;

    String fileName;

    boolean pinned;

    CacheItemState state;

    int progress;

    CacheItem(String uri)
    {
        this.uri = (uri != null) ? uri : "";
        fileName = "";
        pinned = false;
        state = CacheItemState.NONE;
        progress = 0;
    }

    CacheItem(CacheItem other)
    {
        uri = other.uri;
        fileName = other.fileName;
        pinned = other.pinned;
        state = other.state;
        progress = other.progress;
    }

    /**
     * Item for an unknown uri: no file, not pinned, state NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
