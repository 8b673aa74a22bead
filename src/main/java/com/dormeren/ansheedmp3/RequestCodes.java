package com.dormeren.ansheedmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private RequestCodes() {
    }

    /** A request code no earlier call returned. */
    public static int next() {
        return NEXT.incrementAndGet();
    }
}
