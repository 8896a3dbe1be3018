package com.meldavik.stargate.media.pipeline.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.threading.LoopingThreadService;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is capable of accepting multiple streams of data coming in on different threads, synchronizing
 * the output stream to minimize variance in interleaved data ordering. This will not preserve
 * ordering if a stream is not within the range currently being looked at (based on each input
 * stream's most recent timestamp)
 */
public class MultiplexSynchronizer extends LoopingThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(MultiplexSynchronizer.class);
    /**
     * Input transforms that have started; each one parks its writer thread here until it is
     * chosen.
     */
    private Collection<MultiplexSyncTransform> members = new ConcurrentLinkedDeque<>();
    private boolean isForward = true;
    private Object parentNotifier = new Object();
    private AtomicBoolean paused = new AtomicBoolean(false);
    private boolean allowParallelRelease;

    class MultiplexSyncTransform extends AbstractTransform {
        private Optional<DateTime> time = Optional.empty();
        private Thread thisThread = null;

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            // The writer publishes its buffer time and waits on its own monitor until
            // runOneIteration selects it. While paused, buffers pass straight through unordered.
            synchronized (this) {
                if (!paused.get()) {
                    try {
                        thisThread = Thread.currentThread();
                        // A buffer without a time reference cannot be ordered, so it is rejected
                        // with IllegalArgumentException.
                        Preconditions.checkArgument(buf.getTimeReferenceOpt().isPresent());
                        time = buf.getTimeReferenceOpt();
                        notifyParent();
                        this.wait();
                        // Clearing the time makes selectCandidate hold every member until this one
                        // arrives with its next buffer.
                        time = Optional.empty();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        LOG.debug("Interrupted during multiplex", e);
                        // The buffer is not pushed when the wait is interrupted, for example by
                        // stop.
                        return false;
                    } finally {
                        thisThread = null;
                    }
                }
            }
            return pushBuffer(buf);
        }

        @Override
        public void start() {
            LOG.debug("Inner sync sink started");
            members.add(this);
        }

        @Override
        public synchronized void stop() {
            LOG.debug("Inner sync sink stoped");
            super.stop();
            members.remove(this);
            // wait() releases this monitor, so stop can enter while the writer is parked. The
            // interrupt then ends that wait; thisThread is set only while a writer is parked.
            if (thisThread != null) {
                thisThread.interrupt();
            }
        }

        public synchronized Optional<DateTime> getTime() {
            return time;
        }

        @Override
        public synchronized void setFlushing(boolean flush) {
            /*
             * If we set flushing while we're paused, the normal flow control
             * algorithm in runOneIteration will choose a member to "what if" and
             * that will lock up our pipeline.
             */
            if (flush) {
                this.notify();
            }
            super.setFlushing(flush);
        }
    }

    public MultiplexSynchronizer() {
        this(false);
    }

    public MultiplexSynchronizer(boolean allowParallelRelease) {
        this.allowParallelRelease = allowParallelRelease;
    }

    private void notifyParent() {
        synchronized (parentNotifier) {
            parentNotifier.notify();
        }
    }

    private void waitParent() throws InterruptedException {
        synchronized (parentNotifier) {
            // The 1 ms timeout reruns selection even if a member's notify came before this wait.
            parentNotifier.wait(1); // timeout will rerun
        }
    }

    public Transform getSyncTransform() {
        return new MultiplexSyncTransform();
    }

    public synchronized void setIsForward(boolean isForward) {
        this.isForward = isForward;
    }

    @Override
    protected void runOneIteration() throws InterruptedException {
        Pair<MultiplexSyncTransform, DateTime> candidateAndTime = selectCandidate();
        if (candidateAndTime != null) {
            if (allowParallelRelease) {
                DateTime candidateTime = candidateAndTime.getRight();
                // Going forward, everything earlier than candidate + 2 ms is released. In reverse,
                // everything later than candidate - 2 ms is released. A member with no time counts
                // as in range.
                Range<DateTime> notifyRange = isForward ?
                    Range.lessThan(candidateTime.plus(2)) :
                    Range.greaterThan(candidateTime.minus(2));

                for (MultiplexSyncTransform member : members) {
                    if (notifyRange.contains(member.getTime().orElse(candidateTime))) {
                        synchronized (member) {
                            member.notify();
                        }
                    }
                }
            } else {
                MultiplexSyncTransform candidate = candidateAndTime.getLeft();
                synchronized (candidate) {
                    candidate.notify();
                }
            }
        }
        waitParent();
    }

    private synchronized Pair<MultiplexSyncTransform, DateTime> selectCandidate() {
        MultiplexSyncTransform candidate = null;
        DateTime candidateTime = null;
        for (MultiplexSyncTransform member : members) {
            Optional<DateTime> time = member.getTime();
            // One idle member holds back all the others, so output order is not decided without
            // it.
            if (!time.isPresent()) {
                // if a member is present but not waiting with a buffer, we'll just wait
                return null;
            }

            // Going forward this keeps the earliest time. In reverse it keeps the latest, and on a
            // tie the member seen later wins.
            if (candidateTime == null || candidateTime.isAfter(time.get()) == isForward) {
                candidateTime = time.get();
                candidate = member;
            }
        }
        // Null when no member has started.
        return candidate != null ? Pair.of(candidate, candidateTime) : null;
    }

    public synchronized void setPaused(boolean paused) {
        /*
         * Wake every member that is waiting with a buffer, in time order, so each can
         * release its pending packet.
         */
        DateTime now = DateTime.now();
        // The flag is set before waking members, so writers arriving afterwards already see the
        // new state.
        this.paused.set(paused);
        members.stream()
            .filter(mem -> mem.getTime().isPresent()) // only members in the middle of work are woken
            .sorted((one, two) -> one.getTime().orElse(now).compareTo(two.getTime().orElse(now)))
            .forEach(member -> {
            synchronized (member) {
                member.notify();
            }
        });
    }
}
