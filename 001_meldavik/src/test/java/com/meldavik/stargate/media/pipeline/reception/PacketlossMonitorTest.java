package com.meldavik.stargate.media.pipeline.reception;

import static org.junit.Assert.assertEquals;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import org.junit.Test;

public class PacketlossMonitorTest {

    /**
     * Sequence numbers wrap from 65535 to 0, 65533 is lost and 2/3 arrive swapped: one loss in
     * twelve, counted once the numbers leave the reorder window.
     */
    @Test
    public void countsLossAcrossWrapWithReordering() {
        PacketlossMonitor monitor = new PacketlossMonitor();
        for (int seq : new int[] {65530, 65531, 65532, 65534, 65535, 0, 1, 3, 2, 4, 5}) {
            monitor.writeBuffer(WrappedBuffer.wrap(RtpPacket.encode(RtpPacket.builder().sequenceNumber(seq).build(), 12)));
        }
        assertEquals(0, monitor.getPacketLossProportion(), 0);
        monitor.flushAnalyzer();
        assertEquals(1 / 12d, monitor.getPacketLossProportion(), 1e-9);
    }
}
