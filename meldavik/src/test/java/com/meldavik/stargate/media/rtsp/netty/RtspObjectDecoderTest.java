/*
 * Feeds RtspResponseDecoder, through an embedded Netty channel, a response split in the middle of
 * a header name whose body is shorter than its Content-Length, and checks that only ending the
 * input releases it.
 */
package com.meldavik.stargate.media.rtsp.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.media.rtsp.RtspResponse;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RtspObjectDecoderTest {

    /** A message cut short by the end of the stream comes out as a failed, unknown-status response. */
    @Test
    public void truncatedMessage() {
        EmbeddedChannel ch = new EmbeddedChannel(new RtspResponseDecoder());
        ch.writeInbound(Unpooled.copiedBuffer("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Len", StandardCharsets.US_ASCII));
        ch.writeInbound(Unpooled.copiedBuffer("gth: 10\r\n\r\nabc", StandardCharsets.US_ASCII));
        // Ten body bytes are declared but only the three of abc have come, so nothing is emitted
        // yet.
        assertNull(ch.readInbound());
        ch.finish();
        RtspResponse res = ch.readInbound();
        assertTrue(res.decoderResult().isFailure());
        assertEquals(RtspObjectDecoder.UNKNOWN_STATUS, res.status());
        assertNull(ch.readInbound());
    }

}
