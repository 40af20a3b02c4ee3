/*
 * Returns increasing ids from an atomic counter, starting at 1 and restarting with each process.
 */
package com.telrovan.ids;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates sequential unique ids
 *
 */
public final class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int nextId() {
        return counter.incrementAndGet();
    }

}
