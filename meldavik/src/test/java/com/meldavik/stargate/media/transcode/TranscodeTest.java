package com.meldavik.stargate.media.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.transmission.JavkitDemuxSource;
import com.meldavik.stargate.media.pipeline.transmission.JavkitDemuxSourceTest;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class TranscodeTest {
    private final List<WrappedBuffer> output = new ArrayList<>();

    private static byte[] bytes(WrappedBuffer buf) {
        return ByteBufUtil.getBytes(buf.getBufferForRead());
    }

    private static Pair<Integer, Integer> resolution(WrappedBuffer buf) {
        return buf.getStreamInformation().get().getResolution();
    }

    @Test
    public void decodesScalesAndEncodesToMpeg4AndJpeg() throws Exception {
        JavkitDemuxSource demux = new JavkitDemuxSource(JavkitDemuxSourceTest.SAMPLE);
        VideoDecoder decoder = new VideoDecoder(MediaTypes.H264, Optional.of(demux.getFmtpLine(0)));
        decoder.setLinkOut((FunctionalSink) output::add);
        JavkitDemuxSourceTest.frames(demux, 0, 10).forEach(decoder::writeBuffer);
        assertEquals(10, output.size());
        StreamInformation raw = output.get(0).getStreamInformation().get();
        assertEquals(Pair.of(160, 120), raw.getResolution());
        assertEquals(AVPixelFormat.AV_PIX_FMT_YUV420P, raw.getProperty(AVPixelFormat.class, AVPixelFormat.class).get());
        assertTrue(bytes(output.get(0)).length >= 160 * 120 * 3 / 2);

        // A zero height keeps the aspect: 160x120 to width 80 gives 80x60, three bytes a pixel.
        WrappedBuffer bgr = new Scaler(80, 0, AVPixelFormat.AV_PIX_FMT_BGR24).scale(output.get(0));
        assertEquals(Pair.of(80, 60), resolution(bgr));
        assertEquals(80 * 60 * 3, bytes(bgr).length);

        JpegEncoder jpeg = new JpegEncoder(100.0, BufferedImage.TYPE_3BYTE_BGR);
        byte[] best = bytes(jpeg.encode(bgr, Arrays.asList("camera", "one")));
        jpeg.setQuality(5.0);
        byte[] worst = bytes(jpeg.encode(bgr));
        assertTrue(worst.length < best.length);
        assertTrue(new String(best, StandardCharsets.ISO_8859_1).contains("\u00ff\u00fe\u0000\u000ccamera\none"));
        assertEquals(80, ImageIO.read(new ByteArrayInputStream(best)).getWidth());

        // This FFmpeg has no hardware H.264 encoder, so only MPEG-4 is offered.
        List<VideoEncoder.EncoderInfo> encoders = VideoEncoder.probeEncoderSupport();
        assertEquals(Arrays.asList("mpeg4"), encoders.stream().map(VideoEncoder.EncoderInfo::getName).collect(Collectors.toList()));
        List<WrappedBuffer> mpeg4 = new ArrayList<>();
        try (VideoEncoder encoder = new VideoEncoder(encoders.get(0), 10.0, 0.2)) {
            encoder.setLinkOut((FunctionalSink) mpeg4::add);
            output.subList(0, 2).forEach(encoder::writeBuffer);
        }
        // The key frame carries the extradata (visual object sequence 0x1B0) in front of its VOP (0x1B6).
        assertTrue(mpeg4.get(0).getIsCleanPoint().get());
        assertEquals("000001b0", ByteBufUtil.hexDump(bytes(mpeg4.get(0)), 0, 4));
        assertFalse(mpeg4.get(1).getIsCleanPoint().get());
        assertEquals("000001b6", ByteBufUtil.hexDump(bytes(mpeg4.get(1)), 0, 4));

        // Each decodes again: the MPEG-4 from its key frame alone, the file's MPEG-4 track with its
        // headers from the fmtp config only, the JPEG as MJPEG.
        output.clear();
        VideoDecoder mpeg4Decoder = new VideoDecoder(MediaTypes.MPEG4);
        mpeg4Decoder.setLinkOut((FunctionalSink) output::add);
        mpeg4.forEach(mpeg4Decoder::writeBuffer);
        demux = new JavkitDemuxSource(JavkitDemuxSourceTest.SAMPLE);
        VideoDecoder configDecoder = new VideoDecoder(MediaTypes.MPEG4, Optional.of(demux.getFmtpLine(1)));
        configDecoder.setLinkOut((FunctionalSink) output::add);
        JavkitDemuxSourceTest.frames(demux, 1, 1).forEach(configDecoder::writeBuffer);
        VideoDecoder mjpegDecoder = new VideoDecoder(MediaTypes.MJPEG);
        mjpegDecoder.setLinkOut((FunctionalSink) output::add);
        WrappedBuffer jpegFrame = WrappedBuffer.wrap(best);
        jpegFrame.setIsCleanPoint(true);
        mjpegDecoder.writeBuffer(jpegFrame);
        assertEquals(Arrays.asList(Pair.of(160, 120), Pair.of(160, 120), Pair.of(160, 120), Pair.of(80, 60)),
            output.stream().map(TranscodeTest::resolution).collect(Collectors.toList()));
    }

    @Test
    public void decoderWaitsForACleanPointAndResetsOnErrors() throws Exception {
        List<WrappedBuffer> frames = JavkitDemuxSourceTest.frames(new JavkitDemuxSource(JavkitDemuxSourceTest.SAMPLE), 0, 6);
        // No fmtp: the key frames carry their SPS and PPS.
        VideoDecoder decoder = new VideoDecoder(MediaTypes.H264);
        decoder.setLinkOut((FunctionalSink) output::add);
        assertFalse(decoder.writeBuffer(frames.get(1)));
        assertTrue(decoder.writeBuffer(frames.get(0)));
        assertTrue(decoder.writeBuffer(frames.get(1)));

        WrappedBuffer garbage = WrappedBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        garbage.setIsCleanPoint(false);
        assertFalse(decoder.writeBuffer(garbage));
        // The rebuilt decoder waits for the next clean point again.
        assertFalse(decoder.writeBuffer(frames.get(2)));
        assertTrue(decoder.writeBuffer(frames.get(5)));
        assertEquals(3, output.size());
        assertEquals(160, decoder.getWidth());

        // A key frame read from the middle of a larger array decodes from its own first byte.
        byte[] key = bytes(frames.get(0));
        byte[] array = new byte[32 + key.length + 32];
        System.arraycopy(key, 0, array, 32, key.length);
        WrappedBuffer inner = WrappedBuffer.wrap(Unpooled.wrappedBuffer(array, 32, key.length));
        inner.setIsCleanPoint(true);
        VideoDecoder fresh = new VideoDecoder(MediaTypes.H264);
        fresh.setLinkOut((FunctionalSink) output::add);
        assertTrue(fresh.writeBuffer(inner));
        assertArrayEquals(bytes(output.get(0)), bytes(output.get(3)));
    }

    @Test
    public void encoderTakesEachFramesOwnBytesAndMetadata() {
        StreamInformation info = StreamInformation.builder().resolution(32, 32)
            .property(AVPixelFormat.class, AVPixelFormat.AV_PIX_FMT_YUV420P).build();
        byte[] array = new byte[32 + 32 * 32 * 3 / 2];
        Arrays.fill(array, 0, 32, (byte) 0xff);
        // A black picture; one too short, which fails; the black picture again, behind 32 other bytes.
        List<WrappedBuffer> frames = Arrays.asList(WrappedBuffer.wrap(new byte[32 * 32 * 3 / 2]),
            WrappedBuffer.wrap(new byte[10]), WrappedBuffer.wrap(Unpooled.wrappedBuffer(array, 32, 32 * 32 * 3 / 2)));
        List<WrappedBuffer> mpeg4 = new ArrayList<>();
        try (VideoEncoder encoder = new VideoEncoder("mpeg4", AVPixelFormat.AV_PIX_FMT_YUV420P, 10.0, 0.2)) {
            encoder.setLinkOut((FunctionalSink) mpeg4::add);
            for (int i = 0; i < 3; i++) {
                frames.get(i).setStreamInformation(info);
                frames.get(i).setId("frame" + i);
                assertEquals(i != 1, encoder.writeBuffer(frames.get(i)));
            }
        }
        // The failed frame's metadata does not go to the rebuilt encoder's first output.
        assertEquals(Arrays.asList(Optional.of("frame0"), Optional.of("frame2")),
            mpeg4.stream().map(WrappedBuffer::getId).collect(Collectors.toList()));
        assertArrayEquals(bytes(mpeg4.get(0)), bytes(mpeg4.get(1)));
    }
}
