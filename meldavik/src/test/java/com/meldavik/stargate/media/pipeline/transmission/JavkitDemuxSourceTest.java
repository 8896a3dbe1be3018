/*
 * Checks a demuxer source over a three-track MOV file: the format, fmtp line and bitrate it
 * reports for each track, and the frames each track source pushes once started. The frames helper
 * hooks a queue to one track, runs the source until enough frames have arrived, then stops it.
 * Asking for more frames than one pass of the file holds shows that the source starts over from
 * the beginning.
 */
package com.meldavik.stargate.media.pipeline.transmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JavkitDemuxSourceTest {
    /** demux-sample.mov: 1 s H.264 and MPEG-4 160x120 at 10 fps (key frames 0 and 5), 0.25 s of 8 kHz PCMU. */
    public static final String SAMPLE = "src/test/resources/demux-sample.mov";

    /** The first n frames the source pushes on the track. */
    public static List<WrappedBuffer> frames(JavkitDemuxSource source, int track, int n) throws InterruptedException {
        BlockingQueue<WrappedBuffer> queue = new LinkedBlockingQueue<>();
        // Only the chosen track gets a sink, and it is linked before start so that no early frame
        // is missed.
        source.getTrackSource(track).setLinkOut((FunctionalSink) queue::add);
        source.start();
        List<WrappedBuffer> frames = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // poll returns null after 10 seconds without a frame, so a stalled track shows up as a
            // null entry rather than a hang.
            frames.add(queue.poll(10, TimeUnit.SECONDS));
        }
        source.stop();
        return frames;
    }

    @Test
    public void demuxesTracksInALoopWithFormatsFmtpAndBitrates() throws Exception {
        JavkitDemuxSource source = new JavkitDemuxSource(SAMPLE);
        assertEquals(3, source.getTrackCount());
        assertEquals(MediaTypes.H264, source.getFormat(0));
        assertEquals(MediaTypes.MPEG4, source.getFormat(1));
        assertEquals(MediaTypes.PCMU, source.getFormat(2));

        String h264 = source.getFmtpLine(0);
        assertTrue(h264, h264.startsWith("96 sprop-parameter-sets="));
        String[] sets = h264.substring(h264.indexOf('=') + 1).split(",");
        assertEquals(0x67, Base64.getDecoder().decode(sets[0])[0]); // SPS
        assertEquals(0x68, Base64.getDecoder().decode(sets[1])[0]); // PPS
        assertTrue(source.getFmtpLine(1).startsWith("96 config=000001B0")); // visual object sequence
        assertEquals("", source.getFmtpLine(2));
        // 8,000 one-byte PCMU samples a second give 64,000 bps.
        assertEquals(64000, source.getTrackBitrate(2));
        assertTrue(source.getTrackBitrate(0) > 0);

        // Only the audio track is asked for; 0.25 s of 8 kHz PCMU comes as 2000 bytes a pass.
        List<WrappedBuffer> audio = frames(source, 2, 4);
        assertEquals(2000, audio.get(0).getBufferForRead().readableBytes() + audio.get(1).getBufferForRead().readableBytes());
        // The second pass starts over with the same data.
        assertArrayEquals(ByteBufUtil.getBytes(audio.get(0).getBufferForRead()), ByteBufUtil.getBytes(audio.get(2).getBufferForRead()));

        // A fresh source is used because the helper stopped the first one. At 10 fps, a one-second
        // file gives 10 frames a pass, so frame 10 is the first frame of the second pass: it must
        // be a clean point and match frame 0 byte for byte.
        List<WrappedBuffer> video = frames(new JavkitDemuxSource(SAMPLE), 0, 11);
        // At 10 fps, consecutive time references are 100 ms apart.
        assertEquals(100, video.get(1).getTimeReferenceOpt().get().getMillis() - video.get(0).getTimeReferenceOpt().get().getMillis());
        assertTrue(video.get(0).getIsCleanPoint().get() && video.get(5).getIsCleanPoint().get() && video.get(10).getIsCleanPoint().get());
        assertEquals(false, video.get(1).getIsCleanPoint().get());
        assertArrayEquals(ByteBufUtil.getBytes(video.get(0).getBufferForRead()), ByteBufUtil.getBytes(video.get(10).getBufferForRead()));
    }
}
