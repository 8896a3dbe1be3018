/*
 * Exercises the pipeline utility transforms, one area per test: the bitrate tracker and health
 * monitor, the replicator's per-client queues, the shared bandwidth pool and its limiter, and the
 * multiplex synchronizer. Buffers are zero-filled blocks from the bytes helper. Where timing
 * matters, the tests either pass explicit instants or measure wall time. The synchronizer test
 * writes from separate threads and stops one stream before joining its writer.
 */
package com.meldavik.stargate.media.pipeline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Uninterruptibles;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.Resource;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;

public class PipelineUtilTest {

    private static WrappedBuffer bytes(int n) {
        return WrappedBuffer.wrap(Unpooled.buffer(n).writeZero(n));
    }

    @Test
    public void bitrateTrackerAndHealthMonitor() throws Exception {
        BitrateTracker tracker = new BitrateTracker();
        List<Double> updates = new ArrayList<>();
        MonotonicInstant t0 = MonotonicInstant.now();
        tracker.start(t0);
        tracker.subscribeToBitrateUpdates(updates::add);
        tracker.writeBuffer(bytes(1250));
        // 1250 bytes are 10,000 bits, and over the 1000 ms since start that is 10,000 bps.
        assertEquals(10000, tracker.getBitRate(t0.plus(Duration.millis(1000))), 0);
        tracker.pushSample(t0.plus(Duration.millis(2000)));
        // The sample pushed at 2000 ms spreads the same 10,000 bits over two seconds, so the
        // subscriber receives 5000.
        assertEquals(Collections.singletonList(5000d), updates);

        PipelineHealthMonitor health = new PipelineHealthMonitor(Duration.millis(100), "test");
        health.start();
        assertTrue(health.isHealthy());
        // 150 ms without a buffer exceeds the 100 ms window, so the monitor reports unhealthy
        // until the next write.
        Thread.sleep(150);
        assertFalse(health.isHealthy());
        health.writeBuffer(bytes(10));
        assertTrue(health.isHealthy());
    }

    /**
     * Each client gets the buffers through its own queue; a paced client whose queue is full drops.
     */
    @Test
    public void replicatorDropsOnFullQueue() throws Exception {
        Replicator replicator = new Replicator();
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger slowCount = new AtomicInteger();
        AtomicInteger fastCount = new AtomicInteger();
        Replicator.ReplicatorSource fast = replicator.createSource(true);
        fast.setLinkOut((FunctionalSink) b -> fastCount.incrementAndGet() > 0);
        // The queue size is set between the two createSource calls; the test expects drops only
        // from the slow client.
        replicator.setQueueSize(1);
        Replicator.ReplicatorSource slow = replicator.createSource(true);
        slow.setLinkOut((FunctionalSink) b -> {
            Uninterruptibles.awaitUninterruptibly(release);
            return slowCount.incrementAndGet() > 0;
        });
        fast.start();
        slow.start();
        // the slow client's worker holds the first buffer, its queue the second; the third drops
        for (int i = 0; i < 3; i++) {
            replicator.writeBuffer(bytes(1));
        }
        release.countDown();
        // The counts are read after stop; the test relies on stop having delivered the slow
        // client's queued buffer once the latch is released.
        replicator.stop();
        assertEquals(1, slow.getAndResetDroppedBufferCount());
        assertEquals(0, fast.getAndResetDroppedBufferCount());
        assertEquals(2, slowCount.get());
        assertEquals(3, fastCount.get());
    }

    @Test
    public void bandwidthPoolRefusesLoanAndLimits() {
        SharedBandwidthPool pool = new SharedBandwidthPool(100_000_000, 20_000_000);
        Resource first = pool.checkOut(50_000_000);
        // Refused while 50,000,000 is still checked out; once that is closed, 70,000,000 is
        // granted, leaving 30,000,000 of the 100,000,000.
        assertThrows(SharedBandwidthPool.BandwidthLimitExceededException.class, () -> pool.checkOut(40_000_000));
        first.close();
        pool.checkOut(70_000_000);

        // 30,000,000 bps are left for the one opportunistic consumer; a slow machine only lowers
        // the measured rate, so the margin is on the fast side
        Transform limiter = pool.getOpportunisticBandwidthConsumerLimiter();
        limiter.start();
        long start = System.nanoTime();
        for (int i = 0; i < 204; i++) {
            limiter.writeBuffer(bytes(10_000));
        }
        // 204 writes of 10,000 bytes are 16,320,000 bits, about 0.54 s at 30,000,000 bps.
        double bitsPerSecond = 204 * 10_000 * 8 / ((System.nanoTime() - start) / 1e9);
        assertTrue(bitsPerSecond + " bps", bitsPerSecond / 30_000_000 < 1.3);

        // a reservation takes the rest: the limiter still throttles, here for over an hour
        pool.setReservedBitsPerSecond(30_000_000);
        // The write runs on its own thread so the test can time it out after one second and then
        // interrupt it with cancel.
        FutureTask<Boolean> write = new FutureTask<>(() -> limiter.writeBuffer(bytes(500_001)));
        new Thread(write).start();
        assertThrows(TimeoutException.class, () -> write.get(1, TimeUnit.SECONDS));
        write.cancel(true);
    }

    /**
     * Two writers released in time order: 50 stays held while the other stream has no buffer.
     */
    @Test(timeout = 10000)
    public void multiplexSynchronizerOrdersByTime() throws Exception {
        MultiplexSynchronizer sync = new MultiplexSynchronizer();
        List<Long> out = Collections.synchronizedList(new ArrayList<>());
        Transform a = sync.getSyncTransform();
        Transform b = sync.getSyncTransform();
        for (Transform t : new Transform[] {a, b}) {
            t.setLinkOut((FunctionalSink) buf -> out.add(buf.getTimeReferenceOpt().get().getMillis()));
            t.start();
        }
        // Both sync transforms are taken, linked and started before the synchronizer service runs.
        sync.startAsync().awaitRunning();
        Thread ta = writer(a, 0, 20, 40);
        Thread tb = writer(b, 10, 30, 50);
        ta.join();
        while (out.size() < 5) {
            Thread.sleep(10);
        }
        // Stopping b lets its writer thread, which still holds 50, finish so that it can be
        // joined.
        b.stop();
        tb.join();
        sync.stopAsync().awaitTerminated();
        assertEquals(Arrays.asList(0L, 10L, 20L, 30L, 40L), out);
    }

    /**
     * Starts a thread that writes one buffer per given time, in order, each stamped with that time
     * in milliseconds.
     */
    private static Thread writer(Transform t, long... times) {
        Thread th = new Thread(() -> {
            for (long time : times) {
                WrappedBuffer buf = bytes(1);
                buf.setTimeReference(new DateTime(time));
                t.writeBuffer(buf);
            }
        });
        th.start();
        return th;
    }
}
