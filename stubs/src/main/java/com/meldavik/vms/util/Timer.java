// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * A period timer on the monotonic clock: it expires once its period has passed since it was
 * started or last reset.
 */
public class Timer {
    private final long periodNanos;
    private MonotonicInstant start = MonotonicInstant.now();

    protected Timer(long periodNanos) {
        this.periodNanos = periodNanos;
    }

    public static Timer createStarted(Duration period) {
        return new Timer(TimeUnit.MILLISECONDS.toNanos(period.getMillis()));
    }

    public static Timer createStarted(long period, TimeUnit unit) {
        return new Timer(unit.toNanos(period));
    }

    public synchronized void reset() {
        start = MonotonicInstant.now();
    }

    /**
     * @return true, restarting the period from now, if the period has passed; false otherwise
     */
    public synchronized boolean resetIfExpired() {
        MonotonicInstant now = MonotonicInstant.now();
        if (now.nanosSince(start) >= periodNanos) {
            start = now;
            return true;
        }
        return false;
    }
}
