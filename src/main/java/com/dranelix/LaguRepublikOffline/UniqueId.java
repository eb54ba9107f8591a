package com.dranelix.LaguRepublikOffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, e.g. for PendingIntent request codes.
 */
public final class UniqueId {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private UniqueId() {
    }

    public static int next() {
        // Starts at 1, so 0 is not handed out until the counter wraps past Integer.MAX_VALUE into
        // negatives.
        return nextId.getAndIncrement();
    }
}
