package com.solbevio.dj.ramadhantiba;

/**
 * What "Track info" learned about an item: for a stream, one parsed SHOUTcast status page
 * (/7.html); for a file, the text of its tags as now-playing and its bitrate.
 */
public class MetadataInfo {

    private static final MetadataInfo EMPTY = new MetadataInfo();

    /** Stream status: nonzero when the server says the stream is up. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** kbps */
    int bitrate;
    String nowPlaying = "";

    /** The one "no metadata" instance; callers compare with it by reference. */
    static MetadataInfo empty() {
        return EMPTY;
    }

    /** The song title now playing (stream) or the tag text (file), never null. */
    String getNowPlaying() {
        return nowPlaying != null ? nowPlaying : "";
    }
}
