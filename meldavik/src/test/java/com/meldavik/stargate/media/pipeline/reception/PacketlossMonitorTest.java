package com.meldavik.stargate.media.pipeline.reception;

import static org.junit.Assert.assertEquals;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import org.joda.time.Duration;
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

    /**
     * The tenth number comes after the eleventh has left the 50-number reorder window, once plain
     * and once from before a wrap: it is late, so nothing is lost and no wrap is counted.
     */
    @Test
    public void countsLateNumberAsReceived() {
        for (int first : new int[] {0, 65525}) {
            PacketlossMonitor monitor = new PacketlossMonitor(Duration.standardDays(1));
            for (int i = 1; i <= 61; i++) {
                int seq = (first + (i == 61 ? 10 : i)) & 0xffff;
                if (i != 10) {
                    monitor.writeBuffer(WrappedBuffer.wrap(RtpPacket.encode(RtpPacket.builder().sequenceNumber(seq).build(), 12)));
                }
            }
            monitor.flushAnalyzer();
            assertEquals(0, monitor.getPacketLossProportion(), 0);
        }
    }
}
