package com.meldavik.stargate.media.pipeline.reception;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class MediaDepacketizerTest {
    private final List<WrappedBuffer> frames = new ArrayList<>();
    private int seq = 100;

    private Transform depacketizer(com.google.common.net.MediaType type) {
        Transform t = MediaDepacketizer.getDepacketizerFor(type);
        t.setLinkOut((FunctionalSink) frames::add);
        return t;
    }

    private void send(Transform t, long ts, boolean marker, byte[]... payload) {
        RtpPacket pkt = RtpPacket.builder().sequenceNumber(seq++).timestamp(ts).marker(marker).payloadType(96)
            .payload(Unpooled.wrappedBuffer(payload)).build();
        t.writeBuffer(WrappedBuffer.wrap(RtpPacket.encode(pkt, 1500)));
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static byte[] frame(WrappedBuffer buf) {
        return ByteBufUtil.getBytes(buf.getBufferForRead());
    }

    @Test
    public void h264FramesFromSingleNalStapAndFuA() {
        Transform t = depacketizer(MediaTypes.H264);
        // STAP-A: SPS (3 bytes) and PPS (2 bytes); then an IDR slice in three FU-A fragments
        send(t, 0, false, bytes(24, 0, 3, 0x67, 0x42, 0x0a, 0, 2, 0x68, 0xce));
        send(t, 0, false, bytes(0x7c, 0x85, 1, 2));
        send(t, 0, false, bytes(0x7c, 0x05, 3));
        send(t, 0, true, bytes(0x7c, 0x45, 4));
        send(t, 3000, true, bytes(0x41, 9, 9));
        // two FU-A slices in one frame; the first loses its middle fragment
        send(t, 6000, false, bytes(0x7c, 0x81, 1));
        seq++;
        send(t, 6000, false, bytes(0x7c, 0x41, 3));
        send(t, 6000, false, bytes(0x7c, 0x81, 4));
        send(t, 6000, true, bytes(0x7c, 0x41, 5));
        // an FU-B start carries a decoding order number (0x0009) that is not part of the NAL
        send(t, 9000, false, bytes(0x7d, 0x85, 0, 9, 0xaa, 0xbb));
        send(t, 9000, true, bytes(0x7c, 0x45, 0xcc));

        assertEquals(4, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0x0a, 0, 0, 0, 1, 0x68, 0xce, 0, 0, 0, 1, 0x65, 1, 2, 3, 4),
            frame(frames.get(0)));
        assertTrue(frames.get(0).getIsCleanPoint().get());
        assertFalse(frames.get(0).hasFlag(FrameCondition.DAMAGED));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 9, 9), frame(frames.get(1)));
        assertFalse(frames.get(1).getIsCleanPoint().get());
        assertTrue(frames.get(2).hasFlag(FrameCondition.DAMAGED));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65, 0xaa, 0xbb, 0xcc), frame(frames.get(3)));
    }

    @Test
    public void mpeg4IVopIsCleanPoint() {
        Transform t = depacketizer(MediaTypes.MPEG4);
        // VOL header then an I-VOP (vop_coding_type 0), split over two packets
        send(t, 0, false, bytes(0, 0, 1, 0x20, 0x08, 0, 0));
        send(t, 0, true, bytes(1, 0xb6, 0x10, 0x55));
        send(t, 3000, true, bytes(0, 0, 1, 0xb6, 0x50, 0x55));
        assertEquals(2, frames.size());
        assertEquals(11, frames.get(0).getBufferForRead().readableBytes());
        assertTrue(frames.get(0).getIsCleanPoint().get());
        assertFalse(frames.get(1).getIsCleanPoint().get());
    }

    /**
     * A baseline JPEG written with the RFC 2435 Q=75 tables is sent as type 1 payloads: the
     * rebuilt image must decode to the same pixels as the original.
     */
    @Test
    public void mjpegRebuildsJfifImage() throws Exception {
        byte[] file = jpegFile(32, 16);
        byte[] scan = entropyCodedData(file);
        int half = scan.length / 2;

        Transform t = depacketizer(MediaTypes.MJPEG);
        // main header: type-specific, 24-bit offset, type 1 (4:2:0), Q 75, width/8, height/8
        send(t, 0, false, bytes(0, 0, 0, 0, 1, 75, 4, 2), Arrays.copyOfRange(scan, 0, half));
        send(t, 0, true, bytes(0, 0, half >> 8, half & 0xff, 1, 75, 4, 2), Arrays.copyOfRange(scan, half, scan.length));

        assertEquals(1, frames.size());
        assertTrue(frames.get(0).getIsCleanPoint().get());
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(file));
        BufferedImage rebuilt = ImageIO.read(new ByteArrayInputStream(frame(frames.get(0))));
        assertEquals(32, rebuilt.getWidth());
        assertEquals(16, rebuilt.getHeight());
        assertArrayEquals(expected.getRGB(0, 0, 32, 16, null, 0, 32), rebuilt.getRGB(0, 0, 32, 16, null, 0, 32));
    }

    /**
     * A baseline 4:2:0 JPEG of the size, written by ImageIO with its default tables (quality
     * 0.75), which are the RFC 2435 tables at Q=75.
     */
    public static byte[] jpegFile(int width, int height) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, (x * 8 & 0xff) << 16 | (y * 16 & 0xff) << 8 | (x * y * 5 & 0xff));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * @return the entropy-coded data of a JPEG file: after the SOS segment, up to the EOI marker
     */
    public static byte[] entropyCodedData(byte[] file) {
        int sos = 2;
        while ((file[sos + 1] & 0xff) != 0xda) {
            sos += 2 + ((file[sos + 2] & 0xff) << 8 | (file[sos + 3] & 0xff));
        }
        int start = sos + 2 + ((file[sos + 2] & 0xff) << 8 | (file[sos + 3] & 0xff));
        return Arrays.copyOfRange(file, start, file.length - 2);
    }
}
