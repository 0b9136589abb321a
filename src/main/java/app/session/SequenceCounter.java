/*
 * Hands out increasing numbers from an atomic counter, starting at 1 for the first call.
 */
package app.session;

import java.util.concurrent.atomic.AtomicLong;

public final class SequenceCounter {

    public final AtomicLong counter = new AtomicLong();

    public final long next() {
        return counter.addAndGet(1L);
    }
}
