/*
 * A single process-wide AtomicInteger that starts at 0 makes next return 1, 2, 3 and so on, and no
 * two calls get the same value, even from different threads.
 */
package net.calsazo.quranSaudAlShuraim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents made for different requests don't replace each other.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() { }

    static int next() { return lastCode.incrementAndGet(); }
}
