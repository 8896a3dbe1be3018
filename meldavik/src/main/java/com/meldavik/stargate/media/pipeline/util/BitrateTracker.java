package com.meldavik.stargate.media.pipeline.util;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transform that tracks the bitrate of the buffers passing through it.
 */
public class BitrateTracker extends AbstractTransform {

    private static final Logger LOG = LoggerFactory.getLogger(BitrateTracker.class);
    private static final int MILLIS_IN_SECOND = 1000;
    private long bytesWritten = 0;
    /**
     * Each entry is (bucket start time, bytes written in that bucket). pushSample keeps at most 59
     * entries.
     */
    private final Queue<Pair<MonotonicInstant, Long>> samples = new ArrayDeque<>(60);
    /**
     * Buckets roll every 5 seconds, so 59 closed buckets cover about 295 s of history.
     */
    private final Timer sampleTimer = Timer.createStarted(5, TimeUnit.SECONDS);
    private MonotonicInstant startTime = MonotonicInstant.now();
    private Set<Consumer<Double>> bitrateUpdateSubscribers = Collections.newSetFromMap(new ConcurrentHashMap<Consumer<Double>, Boolean>());

    @Override
    public void start() {
        super.start();
        // Pushes an initial empty bucket, so the averaging window starts at start time and samples
        // is never empty afterwards.
        start(MonotonicInstant.now());
    }

    /**
     * The method that does the real work.
     * @param now the time to start timing from.
     */
    void start(MonotonicInstant now) {
        startTime = now;
        pushSample(now);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        synchronized (this) {
            bytesWritten += buf.getBufferForRead().readableBytes();
            if (sampleTimer.resetIfExpired()) {
                pushSample(MonotonicInstant.now());
            }
        }
        return pushBuffer(buf);
    }

    /**
     * Sample the current stats.  Note that this does not need to be synchronized since
     * it's only called during the synchronized {@link #writeBuffer} or from within
     * {@link #start(MonotonicInstant)} which is in single-threaded initialization.
     * @param now The time at which the sample is being calculated
     */
    void pushSample(MonotonicInstant now) {
        // Closes the open bucket under its own start time before zeroing the count, so no byte is
        // counted twice or lost.
        samples.add(Pair.of(startTime, bytesWritten));
        // Checked after the add, so the queue never stays at 60 entries.
        if (samples.size() >= 60) {
            LOG.trace("Discarding sample {}", samples.poll());
        }
        bytesWritten = 0;
        startTime = now;
        if (!bitrateUpdateSubscribers.isEmpty()) {
            double currentBitRate = getBitRate(now);

            bitrateUpdateSubscribers.forEach(c -> c.accept(currentBitRate));
        }
    }

    public double getBitRate() {
        return getBitRate(MonotonicInstant.now());
    }

    /**
     * Get the avg. bitrate in bits per second over the retained samples.
     * Note that this count can be synchronized (will not be in the middle of calculation).
     * @param now the time from which to calculate.
     * @return avg. bitrate in bits per second over the retained samples.
     */
    synchronized double getBitRate(MonotonicInstant now) {
        if (samples.isEmpty()) {
            return 0d;
        }

        // Closed buckets plus the still-open one. For example, 1,250,000 bytes over 10,000 ms
        // since the oldest bucket start gives 10,000,000 bits * 1000 / 10,000 = 1,000,000 bps.
        double bitsWritten = (samples.stream()
            .map(Pair::getValue)
            .mapToLong(Long::longValue)
            .sum() + bytesWritten) * 8; // the 8 converts bytes to bits
        MonotonicInstant windowTime = samples.peek().getKey();
        // Math.max keeps the divisor at least 1 ms when now equals the window start.
        return (bitsWritten * MILLIS_IN_SECOND) / Math.max(now.since(windowTime).getMillis(), 1);
    }

    /**
     * Reset the rolling stats.
     */
    public synchronized void reset() {
        samples.clear();
        bytesWritten = 0;
        // The first sample after a reset starts at reset time, so older traffic no longer counts.
        start(MonotonicInstant.now());
    }

    /**
     * Add a consumer to be notified of new bitrate calculations.  Fired only when
     * the internal bucket rolls over.
     * @param notifyFn consumer of the bitrate updates.
     * @return resource used to unsubscribe
     */
    public Resource subscribeToBitrateUpdates(Consumer<Double> notifyFn) {
        bitrateUpdateSubscribers.add(notifyFn);
        return () -> bitrateUpdateSubscribers.remove(notifyFn);
    }
}
