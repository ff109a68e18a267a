package com.solbevio.dj.ramadhantiba;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a new value; the start is seeded from the
 * clock so codes do not repeat those of an earlier process.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
