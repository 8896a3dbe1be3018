package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.vms.util.Timer;

import java.util.Comparator;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.function.Consumer;

import org.joda.time.Duration;

/**
 * For helping analyze and apply order and trimming to the received packets
 */
public class RtpSequenceAnalyzer {

    /**
     * 65536, the span of a 16-bit sequence number, used to unwrap a wrapped sequence.
     */
    private static final int UNSIGNIFIY_SHORT = 1 << (Short.SIZE);

    /**
     * Priority queue will handle all the ordering logic.
     */
    private PriorityQueue<Integer> queue;
    /**
     * The largest size the queue reaches before the lowest sequence number is polled from it.  (does not depend on counter reduction)
     */
    private int maxCapacity;

    /**
     * Last sequence number that was removed from the priority queue.
     */
    private Optional<Integer> lastSequenceNumber = Optional.empty();

    /**
     * The received and number of excepted packets variables are usually pair up to be used together.  Together they give a ratio
     * indicating a measure of the amount of packets lost.  They get reduced by a factor of half at the specified interval to simulate
     * a sliding window.
     */
    private int receivedPackets = 0, expectedPackets = 0;
    /**
     * This timer indicates the rate at which the above counters are halved.
     */
    private final Timer reductionTimer;
    /**
     * If any consumer wants to react to the removal of sequence number out of the priority queue.
     */
    private Optional<Consumer<Integer>> consumer;

    /**
     * The queue is a reorder window, and counters change only when a number leaves it.
     * PriorityQueue rejects a capacity below 1.
     */
    public RtpSequenceAnalyzer(int maxCapacity, Duration calculationHalfLife) {
        this.queue = new PriorityQueue<>(maxCapacity, getComparator());
        this.maxCapacity = maxCapacity;
        this.reductionTimer = Timer.createStarted(calculationHalfLife);
        this.consumer = Optional.empty();
    }

    public RtpSequenceAnalyzer(int maxCapacity, Timer reductionTimer, Consumer<Integer> consumer) {
        this.queue = new PriorityQueue<>(maxCapacity, getComparator());
        this.maxCapacity = maxCapacity;
        this.reductionTimer = reductionTimer;
        this.consumer = Optional.ofNullable(consumer);
    }

    /**
     * This method passes the sequence number to the priority queue and does any managing of the queue is required,
     * such as purging the least recent sequence number when the maxcapacity is reached.
     *
     * @param sequenceNumber The sequence of the RTP packet.
     */
    public void add(int sequenceNumber) {

        // The lowest number leaves before the new one is added, so the queue never holds more than
        // maxCapacity.
        if (queue.size() == maxCapacity) {
            pollAndCompute();
        }

        queue.add(sequenceNumber);

        // see if we should do a sliding window reduction
        reduceIfNecessary();
    }

    /**
     * Returns the packet loss as a percentage expressed in decimal form.
     *
     * @return packet loss percentage as a ratio between 0 &lt; res &lt; 1
     */
    public double getLossPercentage() {

        if (expectedPackets == 0) {
            return 0;
        }

        // For example, 95 received of 100 expected gives 0.05. A duplicate counts as received with
        // a delta of 0, so the result can fall below 0.
        return 1 - ((double) receivedPackets / (double) expectedPackets);
    }

    /**
     * Counts every queued number, then forgets the last one, so no gap is measured across a flush.
     */
    public void flush() {
        while (!queue.isEmpty()) {
            pollAndCompute();
        }
        lastSequenceNumber = Optional.empty();
    }

    /**
     * Clears out everything including the stats
     */
    public void clear() {
        queue.clear();
        reductionTimer.reset();
        lastSequenceNumber = Optional.empty();
        receivedPackets = 0;
        expectedPackets = 0;
    }

    protected Comparator<Integer> getComparator() {
        // values far apart are treated as wrapped around, so their order is inverted
        return ((Integer newValue, Integer existingValue) -> {
            // A difference of 60000 or more is taken as a wrap. For example, 3 then sorts after
            // 65530.
            if (Math.abs(newValue - existingValue) < 60000) {
                return newValue.compareTo(existingValue);
            } else {
                return existingValue.compareTo(newValue);
            }
        });
    }

    /**
     * Pops the next value off the queue and passes it to the computer
     */
    protected void pollAndCompute() {
        int nextValue = queue.poll();

        // check for packet loss here
        checkForLoss(nextValue);

        consumer.ifPresent((c) -> c.accept(nextValue));
    }

    /**
     * Expected grows by the distance from the last number. For example, last 10 and current 13 add
     * 3 expected and 1 received, so 2 are lost. The first number after a flush or clear adds 1.
     * A late or duplicate number, lower than the last, gives a negative distance that the next
     * number makes up. As in the comparator, only a distance of 60000 or more is taken as a wrap.
     */
    protected void checkForLoss(int currentSequenceNumber) {
        receivedPackets++;
        if (lastSequenceNumber.isPresent()) {
            // compute packet loss
            if (lastSequenceNumber.get() - currentSequenceNumber >= 60000) {
                // assume sequence wrapped around, so create a fake last sequence number that's far down to compensate.
                lastSequenceNumber = Optional.of(lastSequenceNumber.get() - UNSIGNIFIY_SHORT);
            } else if (currentSequenceNumber - lastSequenceNumber.get() >= 60000) {
                // a late number from before the wrap, so the last one is moved up past it.
                lastSequenceNumber = Optional.of(lastSequenceNumber.get() + UNSIGNIFIY_SHORT);
            }
            int delta = currentSequenceNumber - lastSequenceNumber.get();
            expectedPackets += delta;
        } else {
            expectedPackets += 1;
        }
        // when this method is done make sure to mark this sequence number as the last
        lastSequenceNumber = Optional.of(currentSequenceNumber);
    }

    protected void reduceIfNecessary() {
        if (reductionTimer.resetIfExpired()) {
            // if we reached the reduction interval, divided the counters by 2 to continue integration.
            reduce();
        }
    }

    /**
     * Halving keeps the ratio while fading old history, and integer division rounds down; for
     * example, 7 expected and 3 received become 3 and 1.
     */
    protected void reduce() {
        expectedPackets = expectedPackets / 2;
        receivedPackets = receivedPackets / 2;
    }

}
