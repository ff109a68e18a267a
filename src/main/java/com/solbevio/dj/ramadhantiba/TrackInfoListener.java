package com.solbevio.dj.ramadhantiba;

/**
 * Receives the result of a track-info task on the main thread. The screens take the result as
 * MetadataInfo (null on failure); the listener classes of the file tasks take the file's tags
 * (null when none could be read). A listener implements the one it needs; the file tasks call both.
 */
interface TrackInfoListener {

    default void onTrackInfo(MetadataInfo result) {
    }

    default void onTrackInfoLoaded(TrackInfo trackInfo) {
    }
}
