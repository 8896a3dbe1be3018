/*
 * Passes buffers downstream unchanged while counting their bytes and noting that data flowed. Each
 * write sets a healthy flag; isHealthy consumes that flag and stamps the time, and without a new
 * write it keeps reporting healthy until the timeout has passed since that stamp. A separate
 * active flag is true only while a write is pushing into the next stage, so a caller can tell a
 * stalled downstream from an idle input. The bitrate is averaged over everything since start.
 */
package com.meldavik.stargate.media.pipeline.util;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineHealthMonitor extends AbstractTransform {

    private static final int BITS_IN_BYTE = 8;
    private static final Logger LOG = LoggerFactory.getLogger(PipelineHealthMonitor.class);
    private static final int MILLIS_IN_SECOND = 1000;
    private final AtomicBoolean healthy = new AtomicBoolean(true);
    private MonotonicInstant lastHealthy;
    private final Duration timeout;
    private final String channelName;
    private long bytesWritten = 0;
    private MonotonicInstant startTime = MonotonicInstant.now();
    private final AtomicBoolean active = new AtomicBoolean(false); // if we're currently processing a write

    public PipelineHealthMonitor(Duration timeout, String channelName) {
        Preconditions.checkNotNull(timeout);
        this.timeout = timeout;
        this.channelName = channelName;
    }

    @Override
    public void start() {
        super.start();
        startTime = MonotonicInstant.now();
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        bytesWritten += buf.getBufferForRead().readableBytes();
        healthy.set(true);
        // The resource clears active when the try block exits, even if pushBuffer throws, so
        // active never stays set after a failed push.
        try (Resource res = () -> active.set(false)) {
            active.set(true);
            return pushBuffer(buf);
        }
    }

    public boolean isHealthy() {
        // getAndSet(false) consumes the mark left by writes, so a second call with no write in
        // between falls through to the timeout check. Example: a 5 s timeout, a stamp at t=0 and
        // no more writes give true at t=3 s and false at t=6 s.
        if (healthy.getAndSet(false)) {
            LOG.trace("Pipeline is healthy now");
            lastHealthy = MonotonicInstant.now();
            return true;
        }

        boolean nowHealthy = lastHealthy.plus(timeout).isAfter(MonotonicInstant.now());
        LOG.trace("Pipeline {} last confirmed healthy at {}; now healthy? {}",
            channelName, lastHealthy, nowHealthy);
        return nowHealthy;
    }

    public boolean isActive() {
        return active.get();
    }

    public double getBitRate() {
        // One total since start, not a window: 1,000,000 bytes over 2000 ms gives 8,000,000 × 1000
        // / 2000 = 4,000,000 bits/s. The max with 1 keeps the divisor non-zero right after start.
        return (bytesWritten * (double) BITS_IN_BYTE * MILLIS_IN_SECOND)
            / Math.max(MonotonicInstant.now().since(startTime).getMillis(), 1);
    }

    public DateTime getHealthyTime() {
        return new DateTime(lastHealthy);
    }
}
