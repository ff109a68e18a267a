package com.solbevio.dj.ramadhantiba;

/**
 * Handle to a running service the screens talk to directly. It has no members of its own.
 */
public interface ServiceHandle {
}
