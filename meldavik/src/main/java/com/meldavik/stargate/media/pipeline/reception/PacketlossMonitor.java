/*
 * Passes every buffer downstream unchanged after feeding its RTP sequence number to an
 * RtpSequenceAnalyzer, whose decaying loss ratio getPacketLossProportion reports.
 */
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import org.joda.time.Duration;

/**
 * Takes a sliding window sample of packet loss and provides a percentage.
 */
public class PacketlossMonitor extends AbstractTransform {

    private RtpSequenceAnalyzer sequenceAnalyzer;


    public PacketlossMonitor(Duration reduceInterval) {
        // Reorders up to 50 sequence numbers before counting them, and halves the counts every
        // reduceInterval.
        sequenceAnalyzer = new RtpSequenceAnalyzer(50, reduceInterval);
    }

    public PacketlossMonitor() {
        // Uses a 500-number reorder window and a 100-day halving interval, so counts effectively
        // never decay.
        sequenceAnalyzer = new RtpSequenceAnalyzer(500, Duration.standardDays(100));
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {

        // Bytes 2 and 3 of an RTP header hold the sequence number, so the buffer must start at
        // that header.
        int seq = buf.getBufferForRead().getUnsignedShort(2);
        sequenceAnalyzer.add(seq);

        return pushBuffer(buf);
    }

    public double getPacketLossProportion() {
        // Returns the analyzer's fraction as is, not multiplied by 100.
        return sequenceAnalyzer.getLossPercentage();
    }

    protected void flushAnalyzer() {
        // Drains the reorder queue into the counts, so packets still queued are included in the
        // next ratio.
        sequenceAnalyzer.flush();
    }
}
