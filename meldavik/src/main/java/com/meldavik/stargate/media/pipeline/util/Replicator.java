/*
 * Fans each written buffer out to every registered client sink, giving each its own wrapper with
 * reset diagnostics. Each source made by createSource owns a one-thread executor; start registers
 * it, writes queue a task that pushes the buffer downstream on that worker, and stop unregisters
 * it and shuts the executor down. With sourcePaced, a full queue rejects the task and the buffer
 * is counted as dropped; otherwise the blocking policy makes the writing thread wait for queue
 * space.
 */
package com.meldavik.stargate.media.pipeline.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to send packets across to a list of clients.
 */
public class Replicator implements Sink {

    private static final Logger LOG = LoggerFactory.getLogger(Replicator.class);

    private static final int DEFAULT_QUEUE_SIZE = 50;

    /**
     * A concurrent set, so sources can start or stop while writeBuffer or stop iterate over it.
     */
    private final Set<Sink> replicatedClients = Collections.newSetFromMap(new ConcurrentHashMap<Sink, Boolean>());
    private final boolean sourcePaced;
    /**
     * Read when each source is built, so setQueueSize only affects sources created after the call.
     */
    private int queueSize = DEFAULT_QUEUE_SIZE;
    private String baseName = "replicator";

    public Replicator(boolean sourcePaced) {
        this.sourcePaced = sourcePaced;
    }

    public Replicator() {
        this.sourcePaced = true;
    }

    public Replicator(String name) {
        // The base name ends up as the thread name format, where '%' would be read as a format
        // specifier.
        this.baseName = name.replace('%', '_'); // avoid thread name format errors
        this.sourcePaced = true;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getClientCount() {
        return replicatedClients.size();
    }

    public boolean hasClients() {
        return !replicatedClients.isEmpty();
    }

    public ReplicatorSource createSource() {
        return new ReplicatorOutflow(false);
    }

    public ReplicatorSource createSource(boolean awaitOnStop) {
        return new ReplicatorOutflow(awaitOnStop);
    }

    public boolean writeBuffer(WrappedBuffer buf) {
        // Every client gets its own wrapper of the same buffer; the result of each client's write
        // is ignored and the replicator always reports success.
        for (Sink sink : replicatedClients) {
            sink.writeBuffer(WrappedBuffer.wrap(buf)
                .resetDiagnostics());
        }
        return true;
    }

    private static class BlockingPolicy implements RejectedExecutionHandler {

        /**
         * If we have a backed-up queue, block until the task can be re-queued (the delay
         * is bounded by the queueSize the client requests).
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // After shutdown the task is simply discarded rather than re-queued.
            if (!executor.isShutdown()) {
                try {
                    LOG.debug("Re-adding rejected task to queue");
                    // put blocks the thread that called execute until the worker frees a slot,
                    // slowing the writer to the pace of this client.
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private class ReplicatorOutflow extends AbstractTransform implements ReplicatorSource {
        private static final int MAX_RAND_THREAD_ID = 10000;
        final ThreadPoolExecutor executor;
        private boolean awaitOnStop;
        private String name;
        private AtomicInteger droppedBuffers = new AtomicInteger();


        private ReplicatorOutflow(boolean awaitOnStop) {
            this.awaitOnStop = awaitOnStop;
            // ArrayBlockingQueue rejects a capacity below 1, so queueSize must be positive when a
            // source is created.
            BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(queueSize);
            if (sourcePaced) { // buffers are dropped when the queue is full
                // No handler is given, so the default policy throws RejectedExecutionException
                // when the queue is full, which writeBuffer turns into a counted drop. A single
                // thread keeps the buffers in write order.
                executor = new ThreadPoolExecutor(1, 1,
                    1, TimeUnit.MINUTES, queue);
            } else { // pipeline run will block when queue is full
                executor = new ThreadPoolExecutor(1, 1,
                    1, TimeUnit.MINUTES, queue,
                    new BlockingPolicy());
            }
            // A random suffix from 0 to 9999 tells sources apart in logs; two sources can still
            // draw the same number.
            name = String.format("%s-%d", baseName, ThreadLocalRandom.current()
                .nextInt(MAX_RAND_THREAD_ID));
            executor.setThreadFactory(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        // Once the executor is shut down, failures are expected during teardown
                        // and only logged at debug.
                        if (!executor.isShutdown()) {
                            LOG.warn(String.format("Caught pipeline exception on %s", name), ex);
                            ReplicatorOutflow.this.stop();
                        } else {
                            LOG.debug(String.format("Caught pipeline exception on %s after executor shut down", name), ex);
                        }
                    }
                })
                .setNameFormat(name)
                .build());
        }

        @Override
        public void start() {
            LOG.debug("Starting replicated client source {}", name);
            super.start();
            replicatedClients.add(this);
        }

        @Override
        public void stop() {
            LOG.debug("Stopping replicated client source {}", name);
            replicatedClients.remove(this);
            // shutdown still runs queued writes. With awaitOnStop, stop waits up to one minute for
            // them; only then does flushing drop whatever a write still pushes. The worker, named
            // after this source, does not wait for itself when a failed write stops it.
            executor.shutdown();
            // The comparison works because the thread factory names the worker exactly after this
            // source.
            if (awaitOnStop && !name.equals(Thread.currentThread().getName())) {
                try {
                executor.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            super.stop();
            LOG.debug("Replicated client source {} stopped", name);
        }

        @Override
        public void setFlushing(boolean flushing) {
            super.setFlushing(flushing);
            executor.purge();
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            try {
                LOG.trace("Adding new task for {} (completed = {}, queued = {})", name, executor.getCompletedTaskCount(), executor.getQueue()
                    .size());
                // execute also rejects once the executor is shut down, so with the default policy
                // writes after stop count as drops.
                executor.execute(new ReplicatorWriteAction(buf));
                return true;
            } catch (RejectedExecutionException e) {
                // The count keeps growing until getAndResetDroppedBufferCount reads and clears it.
                LOG.debug("{} Dropping a packet: buffers are full! [{}]", name, droppedBuffers.incrementAndGet());
                return false;
            }
        }

        private class ReplicatorWriteAction implements Runnable {
            private final WrappedBuffer buf;

            ReplicatorWriteAction(WrappedBuffer buf) {
                this.buf = buf;
            }

            @Override
            public void run() {
                try {
                    // Runs on the worker thread; a pipeline failure stops this source, which
                    // removes it from the client set.
                    pushBuffer(buf);
                } catch (PipelineException ex) {
                    ex.log(LOG);
                    ReplicatorOutflow.this.stop();
                }
            }
        }

        @Override
        public int getAndResetDroppedBufferCount() {
            return droppedBuffers.getAndSet(0);
        }
    }

    @Override
    public void stop() {
        // For sources from this replicator, stop also shuts down their executors and removes them
        // from the set; clear then drops any client still left.
        for (Sink client : replicatedClients) {
            LOG.debug("Stopping replicated client");
            client.stop();
        }
        replicatedClients.clear();
    }

    public interface ReplicatorSource extends Source {
        /**
         * Get number of dropped buffers, and reset the count.
         */
        int getAndResetDroppedBufferCount();
    }
}
