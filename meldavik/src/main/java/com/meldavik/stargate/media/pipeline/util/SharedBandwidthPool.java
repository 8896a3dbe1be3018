package com.meldavik.stargate.media.pipeline.util;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.debug.AutoScale;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedBandwidthPool {
    private static final Logger LOG = LoggerFactory.getLogger(SharedBandwidthPool.class);

    public class BandwidthLimitExceededException extends RuntimeException {
        private static final long serialVersionUID = 1;

    }

    public SharedBandwidthPool(long maxBitsPerSecond, long minBitsPerSecondForOpportunisticConsumers) {
        // The opportunistic floor must be positive and no greater than the total maximum.
        Preconditions.checkArgument(minBitsPerSecondForOpportunisticConsumers > 0, "Minumum for opportunistic consumers is 0");
        Preconditions.checkArgument(maxBitsPerSecond >= minBitsPerSecondForOpportunisticConsumers, "Cannot have a minimum for optimistic consumers higher than maximum total");
        // Rates are stored in bits per millisecond and truncated, so anything under 1000 bps
        // becomes 0.
        this.maxBitsPerMillisecond = maxBitsPerSecond / 1000;
        // For example, a 100,000,000 bps max and a 20,000,000 bps floor give 100,000 bits/ms
        // total, of which 80,000 can be loaned.
        this.maxBitsPerMillisecondToLoan = maxBitsPerMillisecond - minBitsPerSecondForOpportunisticConsumers / 1000;
    }

    private final AtomicLong onLoan = new AtomicLong(0);
    private AtomicInteger opportunisticClientCount = new AtomicInteger(0);

    private long maxBitsPerMillisecond;
    private long maxBitsPerMillisecondToLoan;
    private long reservedBitsPerMillisecond;

    private long getFreeBitsPerMilliSecond() {
        return this.maxBitsPerMillisecond - onLoan.get(); // still in bits/ms
    }

    private long calculateTargetBitsPerMillisecond() {
        int count = Math.max(opportunisticClientCount.get(), 1);
        // Free capacity is split evenly, and the count is at least 1. For example, 100,000 max
        // with 60,000 on loan and 4 clients gives 10,000 bits/ms each. With nothing free the
        // target is 1 bit/ms, so the write path still divides by it and throttles.
        return Math.max(getFreeBitsPerMilliSecond() / count, 1);
    }

    private class BandwidthLimitEnforcer extends AbstractTransform {
        private long bytesWrittenWithoutSleep = 0;
        private MonotonicInstant lastSleep = MonotonicInstant.now();

        private AtomicBoolean started = new AtomicBoolean(false);

        public BandwidthLimitEnforcer() {
        }

        public boolean writeBuffer(WrappedBuffer buf) {
            bytesWrittenWithoutSleep += buf.getBufferForRead()
                .readableBytes();
            boolean ret = pushBuffer(buf);
            // The sleep comes after the push, so it delays this thread's next write.
            sleepIfNeeded();
            return ret;
        }

        private void sleepIfNeeded() {

            /*
             * First, we'll wait to accumulate some bytes, otherwise the error in our
             * bitrate calculation winds up being too great.
             */
            if (bytesWrittenWithoutSleep > 500000) {
                // For example, 500,001 bytes at 10,000 bits/ms needs 400 ms. If 100 ms have passed
                // since the last sleep, it sleeps 300 ms.
                long target = calculateTargetBitsPerMillisecond();
                long waitTime = (bytesWrittenWithoutSleep * 8) / target;

                if (waitTime > 0) {
                    MonotonicInstant now = MonotonicInstant.now();
                    long existingDelta = now.since(
                        lastSleep)
                        .getMillis();
                    long actualWait = waitTime - existingDelta;
                    // Short waits keep the byte count, so the next buffer recomputes with the
                    // larger total.
                    if (actualWait > 15) { // ignore sleeps of 15ms or less
                        SleepUtil.sleepForMillis(actualWait);
                        bytesWrittenWithoutSleep = 0;
                        lastSleep = MonotonicInstant.now();
                    }
                }
            }
        }

        /**
         * Increment the number of opportunistic users if this is the first time we're starting.
         */
        @Override
        public void start() {
            super.start();
            if (!started.getAndSet(true)) { // only increment counters on the first start - if 2 players are watching a binder, they both call start
                opportunisticClientCount.incrementAndGet();
            }
        }

        /**
         * Decrement the number of opportunistic users if this is the first call to stop.
         */
        @Override
        public void stop() {
            super.stop();
            if (started.getAndSet(false)) { // only decrement counters on the first stop after a start
                opportunisticClientCount.decrementAndGet();
            }
        }
    }

    public Resource checkOut(long bitsPerSecond) {
        Preconditions.checkArgument(bitsPerSecond >= 0, "Bitrate must be >= 0");
        // Requests under 1000 bps round to 0 and always succeed.
        long bitsPerMillisecond = bitsPerSecond / 1000;

        // The add comes first and is rolled back on failure. A concurrent checkout can see the
        // brief overshoot and be rejected too.
        if (onLoan.addAndGet(bitsPerMillisecond) > maxBitsPerMillisecondToLoan) {
            LOG.debug("Over max: {} vs {}", onLoan, maxBitsPerMillisecondToLoan);
            onLoan.addAndGet(-bitsPerMillisecond);
            throw new BandwidthLimitExceededException();
        }

        LOG.debug("Successfully acquired lease for {}", AutoScale.bitrate(bitsPerSecond));
        /*
         * Return a resource that will free our bandwidth allocation.
         */
        return () -> onLoan.addAndGet(-bitsPerMillisecond);
    }

    public synchronized void setReservedBitsPerSecond(long bitsPerSecond) {
        // Replaces the previous reservation and counts as on loan. It is not checked against the
        // loan limit, and it lowers opportunistic targets.
        onLoan.addAndGet(-reservedBitsPerMillisecond);
        reservedBitsPerMillisecond = bitsPerSecond / 1000;
        onLoan.addAndGet(reservedBitsPerMillisecond);
    }

    public Transform getOpportunisticBandwidthConsumerLimiter() {
        LOG.debug("Creating a new limiter client");
        return new BandwidthLimitEnforcer();
    }

}
