// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util;

import java.util.concurrent.TimeUnit;

import org.joda.time.Chronology;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;
import org.joda.time.base.AbstractInstant;
import org.joda.time.chrono.ISOChronology;

/**
 * A point in time read from {@link System#nanoTime()}, so differences are unaffected by wall clock
 * changes. As a joda instant (for example {@code new DateTime(instant)}) it maps to the wall clock
 * through the offset taken when this class loaded.
 */
public final class MonotonicInstant extends AbstractInstant {
    private static final long WALL_BASE_MILLIS = System.currentTimeMillis();
    private static final long NANO_BASE = System.nanoTime();

    private final long nanos;

    private MonotonicInstant(long nanos) {
        this.nanos = nanos;
    }

    public static MonotonicInstant now() {
        return new MonotonicInstant(System.nanoTime());
    }

    /**
     * @return nanoseconds from earlier to this instant, negative if earlier is later
     */
    public long nanosSince(MonotonicInstant earlier) {
        return nanos - earlier.nanos;
    }

    /**
     * @return the time from earlier to this instant, truncated to milliseconds
     */
    public Duration since(MonotonicInstant earlier) {
        return Duration.millis(TimeUnit.NANOSECONDS.toMillis(nanosSince(earlier)));
    }

    public MonotonicInstant plus(ReadableDuration duration) {
        return new MonotonicInstant(nanos + TimeUnit.MILLISECONDS.toNanos(duration.getMillis()));
    }

    public boolean isAfter(MonotonicInstant other) {
        return nanos - other.nanos > 0;
    }

    @Override
    public long getMillis() {
        return WALL_BASE_MILLIS + TimeUnit.NANOSECONDS.toMillis(nanos - NANO_BASE);
    }

    @Override
    public Chronology getChronology() {
        return ISOChronology.getInstance();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MonotonicInstant && ((MonotonicInstant) other).nanos == nanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nanos);
    }
}
