/*
 * Feeds hand-built RTP packets through the QualityAssurance transform and checks what it forwards.
 * Each test links the transform to a sink that decodes every outgoing packet and also hands it to
 * a depacketizer, so both the RTP fields and the rebuilt frames can be checked. The send helper
 * stamps each packet with a shared running sequence number, a media timestamp and a time
 * reference, all derived from the frame index.
 */
package com.meldavik.stargate.media.pipeline.transmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.primitives.Bytes;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.MediaPacketizer;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizerTest;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.joda.time.DateTime;
import org.junit.Test;

public class QualityAssuranceTest {
    private static final DateTime T0 = new DateTime(2020, 1, 1, 0, 0);
    /**
     * The next incoming sequence number; each send takes one, and skipping one makes a gap.
     */
    private int seq = 7;

    private void send(Transform t, int frame, byte... payload) {
        // Incoming timestamps advance 3000 per frame while the time reference advances 100 ms per
        // frame; the outgoing timestamps follow the time reference.
        RtpPacket pkt = RtpPacket.builder().sequenceNumber(seq++).timestamp(frame * 3000L).payloadType(97).ssrc(0xcafe)
            .payload(Unpooled.wrappedBuffer(payload)).build();
        WrappedBuffer buf = WrappedBuffer.wrap(RtpPacket.encode(pkt, 1500));
        buf.setTimeReference(T0.plusMillis(frame * 100));
        t.writeBuffer(buf);
    }

    /**
     * Builds a 1000-byte FU-A payload: two header bytes, the second supplied by the caller, then
     * 998 bytes of fill, so each fragment carries 998 bytes of the NAL.
     */
    private static byte[] fu(int header, int fill) {
        byte[] b = new byte[1000];
        Arrays.fill(b, (byte) fill);
        b[0] = 0x7c;
        b[1] = (byte) header;
        return b;
    }

    /**
     * A P frame before any IDR, a damaged P frame (FU-A gap) and the P frame after it are dropped;
     * both IDR frames go out repacketized, with the original SSRC and payload type and sequence
     * numbers running on from the first incoming one.
     */
    @Test
    public void dropsUntilCleanPointAndRepacketizes() {
        Transform qa = QualityAssurance.create(MediaTypes.H264, 90000);
        List<RtpPacket> out = new ArrayList<>();
        List<WrappedBuffer> frames = new ArrayList<>();
        Transform check = MediaDepacketizer.getDepacketizerFor(MediaTypes.H264);
        check.setLinkOut((FunctionalSink) frames::add);
        // out.add always returns true, so every forwarded buffer also reaches the depacketizer.
        qa.setLinkOut((FunctionalSink) b -> out.add(RtpPacket.decode(b.getBufferForRead())) && check.writeBuffer(b));
        qa.start();

        send(qa, 0, (byte) 0x41, (byte) 1);
        send(qa, 1, fu(0x85, 1));
        send(qa, 1, fu(0x05, 2));
        send(qa, 1, fu(0x45, 3));
        send(qa, 2, fu(0x81, 4));
        // Skips one sequence number, so a packet is missing between the two fragments of frame 2.
        seq++;
        send(qa, 2, fu(0x41, 5));
        send(qa, 3, (byte) 0x41, (byte) 6);
        send(qa, 4, (byte) 0x65, (byte) 7);
        // Nothing arrives after frame 5 and its packet is not forwarded; the four packets out are
        // the three fragments of frame 1 and the single packet of frame 4.
        send(qa, 5, (byte) 0x41, (byte) 8);

        assertEquals(4, out.size());
        for (int i = 0; i < out.size(); i++) {
            assertEquals(0xcafe, out.get(i).ssrc());
            assertEquals(97, out.get(i).payloadType());
            assertEquals(7 + i, out.get(i).sequenceNumber());
        }
        assertTrue(out.get(2).hasMarker() && out.get(3).hasMarker());
        // Frames 1 and 4 are 300 ms apart by time reference, which is 27,000 ticks at 90000 Hz,
        // whereas their incoming timestamps differ by only 9,000.
        assertEquals(27000, out.get(3).timestamp() - out.get(0).timestamp());
        assertEquals(2, frames.size());
        byte[] idr = ByteBufUtil.getBytes(frames.get(0).getBufferForRead());
        // A four-byte start code, one rebuilt NAL header byte and three fragments of 998 bytes.
        assertEquals(4 + 1 + 3 * 998, idr.length);
        assertEquals(0x65, idr[4]);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 7}, ByteBufUtil.getBytes(frames.get(1).getBufferForRead()));
    }

    /**
     * A JPEG picture in RFC 2435 packets (type 1, Q 75) goes out as RTP/JPEG that fits the MTU, with
     * its tables in-band and the original SSRC, payload type and sequence run, and depacketizes back
     * to the same pixels.
     */
    @Test
    public void mjpegRoundTrip() throws Exception {
        byte[] file = MediaDepacketizerTest.jpegFile(128, 96);
        byte[] scan = MediaDepacketizerTest.entropyCodedData(file);
        Transform qa = QualityAssurance.create(MediaTypes.MJPEG, 90000);
        List<RtpPacket> out = new ArrayList<>();
        List<WrappedBuffer> frames = new ArrayList<>();
        Transform check = MediaDepacketizer.builder(MediaTypes.MJPEG).build();
        check.setLinkOut((FunctionalSink) frames::add);
        qa.setLinkOut((FunctionalSink) b -> out.add(RtpPacket.decode(b.getBufferForRead())) && check.writeBuffer(b));
        qa.start();

        // the second picture starts a new timestamp, so the first one is released
        for (int frame = 0; frame < 2; frame++) {
            for (int offset = 0; offset < scan.length; offset += 1000) {
                // Each fragment header holds a zero byte, the fragment offset in three bytes (the
                // top one kept zero, which holds while the scan is under 64 KiB), type 1, Q 75,
                // then width and height in 8-pixel units, here 16 and 12.
                byte[] header = {0, 0, (byte) (offset >> 8), (byte) offset, 1, 75, 128 / 8, 96 / 8};
                send(qa, frame, Bytes.concat(header, Arrays.copyOfRange(scan, offset, Math.min(scan.length, offset + 1000))));
            }
        }

        assertTrue(out.size() > 1);
        for (int i = 0; i < out.size(); i++) {
            assertEquals(0xcafe, out.get(i).ssrc());
            assertEquals(97, out.get(i).payloadType());
            assertEquals(7 + i, out.get(i).sequenceNumber());
            // Each payload must fit the MTU once the 12-byte RTP header is added.
            assertTrue(out.get(i).data().readableBytes() <= MediaPacketizer.MTU - 12);
        }
        // Only the first picture is released; the second is never followed by a later timestamp.
        assertEquals(1, frames.size());
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(file));
        BufferedImage rebuilt = ImageIO.read(new ByteArrayInputStream(ByteBufUtil.getBytes(frames.get(0).getBufferForRead())));
        assertArrayEquals(expected.getRGB(0, 0, 128, 96, null, 0, 128), rebuilt.getRGB(0, 0, 128, 96, null, 0, 128));
    }
}
