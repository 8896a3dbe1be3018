/*
 * Exercises the test helpers themselves. The SDP builders must each yield a description with a
 * known number of media sections. The two checking transforms must stay failed once any buffer
 * breaks their rule. PcapSource must replay its MPEG-4 capture as RTP packets. The transforms are
 * fed the same buffers in the same order, and the pcap test polls because delivery continues after
 * start() returns.
 */
package com.meldavik.vms.media.test.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.sdp.SessionDescription;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The test utilities (FakeRtspController's UDP delivery is in RtspClientTest).
 */
public class TestUtilsTest {

    @Test
    public void sdpsParse() throws Exception {
        SessionDescription[] sdps = {RtspTestUtils.createMulticastSdp("h264"),
            RtspTestUtils.createMulticastSdp("h264", true, Optional.of("application")),
            RtspTestUtils.createUnicastSdpWithoutAudio("mp4v-es"), RtspTestUtils.createUnicastSdpSingleTrack("h264"),
            RtspTestUtils.createUdiCam5000SessionDescription(), RtspTestUtils.createAxisMjpegSessionDescription(),
            RtspTestUtils.createLongSdp(), RtspTestUtils.createRecorderSdp("10.0.0.1", 554, "uuid:1", "H264")};
        // Expected media-section count for sdps[i], matched by index, so both arrays must keep the
        // same length and order.
        int[] media = {2, 3, 1, 1, 1, 1, 2, 2};
        for (int i = 0; i < sdps.length; i++) {
            assertNotNull("SDP " + i, sdps[i]);
            assertEquals("SDP " + i, media[i], sdps[i].getMediaDescriptions(false).size());
        }
    }

    /** One bad buffer fails the check for good, even when good ones follow. */
    @Test
    public void verifyTransformsLatch() {
        VerifyIFrameOnlyTransform iframes = new VerifyIFrameOnlyTransform();
        VerifyTimeDirectionTransform forward = new VerifyTimeDirectionTransform(true);
        DateTime t = DateTime.now();
        // Times 0, 1, 1, 2 ms: the repeated 1 is the only step that does not move forward, and
        // buffer 1 is the only one that is not a clean point, so each check sees one bad buffer
        // followed by good ones.
        int[] offsets = {0, 1, 1, 2};
        boolean[] clean = {true, false, true, true};
        for (int i = 0; i < offsets.length; i++) {
            WrappedBuffer buf = WrappedBuffer.allocateBuffer(1);
            buf.setIsCleanPoint(clean[i]);
            buf.setTimeReference(t.plusMillis(offsets[i]));
            iframes.writeBuffer(buf);
            forward.writeBuffer(buf);
        }
        // fail() throws AssertionError, which this catch does not take, so only an
        // IllegalStateException from testAssertions lets the loop pass.
        for (TestTransform check : new TestTransform[] {iframes, forward}) {
            try {
                check.testAssertions();
                fail(check.getClass().getSimpleName());
            } catch (IllegalStateException expected) {
                // latched
            }
        }
    }

    /** The MPEG-4 capture is replayed as its RTP payloads to port 33428. */
    @Test
    public void pcapSourceReplaysCapture() throws Exception {
        List<WrappedBuffer> received = new CopyOnWriteArrayList<>();
        PcapSource source = PcapSource.newSourceForType(MediaType.parse("video/mp4v-es"));
        source.setLinkOut((FunctionalSink) received::add);
        source.start();
        // Polls every 100 ms for at most 50 rounds, about 5 seconds, and leaves early once 15
        // buffers have arrived.
        for (int i = 0; i < 50 && received.size() < 15; i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        source.stop();
        assertEquals(15, received.size());
        for (WrappedBuffer buf : received) {
            // 96 is the first dynamic RTP payload type; every replayed packet must carry it.
            assertEquals(96, RtpPacket.decode(buf.getBufferForRead()).payloadType());
        }
    }

}
