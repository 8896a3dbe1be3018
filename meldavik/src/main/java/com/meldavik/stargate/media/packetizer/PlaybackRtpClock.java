package com.meldavik.stargate.media.packetizer;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.joda.time.DateTime;

/**
 * Turns the time references of played-back buffers into RTP timestamps at a clock rate. The
 * first buffer gets a random timestamp (RFC 3550 section 5.1); later ones are offset from it by
 * their time since the first buffer. A buffer without a time reference is timed by the wall clock.
 */
public class PlaybackRtpClock {
    private static final int MILLIS_IN_SECOND = 1000;

    private final int clockRate;
    private final long initialTimestamp = ThreadLocalRandom.current().nextLong(1L << 32);
    private Optional<DateTime> baseTime = Optional.empty();

    /**
     * @param clockRate RTP clock ticks per second, e.g. 90000 for video
     */
    public PlaybackRtpClock(int clockRate) {
        Preconditions.checkArgument(clockRate > 0, "Clock rate must be positive");
        this.clockRate = clockRate;
    }

    /**
     * @return the 32-bit RTP timestamp for the buffer
     */
    public synchronized long timestamp(WrappedBuffer buf) {
        DateTime time = buf.getTimeReferenceOpt().orElseGet(DateTime::now);
        if (!baseTime.isPresent()) {
            baseTime = Optional.of(time);
        }
        long elapsedMillis = time.getMillis() - baseTime.get().getMillis();
        return (initialTimestamp + elapsedMillis * clockRate / MILLIS_IN_SECOND) & 0xffffffffL;
    }
}
