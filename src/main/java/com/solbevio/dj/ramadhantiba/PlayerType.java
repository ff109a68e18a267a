package com.solbevio.dj.ramadhantiba;

/**
 * How the player plays its tracks. The PLAYER_TYPE intent extra carries the ordinal; STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
