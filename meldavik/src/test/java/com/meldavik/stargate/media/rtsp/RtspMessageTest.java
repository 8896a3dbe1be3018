/*
 * Checks RTSP message types without a network. Transport and session headers must parse and print
 * back, and a request attribute read with the wrong type must raise RtspException. A response
 * built from another must stay independent of it.
 */
package com.meldavik.stargate.media.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RtspMessageTest {

    @Test
    public void transportHeadersReadBack() {
        for (String header : new String[] {"RTP/AVP;unicast;destination=10.0.0.1;client_port=5000-5001;ssrc=1234",
            "RTP/AVP;multicast;destination=239.168.0.42;port=6780-6781;ttl=0",
            "RTP/AVP/TCP;unicast;interleaved=1-2"}) {
            // Each header must print back exactly as given, so parse keeps every parameter and its
            // order.
            assertEquals(header, TransportParameters.parse(header).toString());
        }
        assertEquals(TransportTypeEnum.UDP_MULTICAST,
                TransportParameters.parse("RTP/AVP;multicast;port=6780").getTransportType());
        // Spaces around the separator and the equals sign are dropped when printing.
        assertEquals("abc;timeout=60", Session.parse("abc; timeout = 60").toString());
    }

    @Test(expected = RtspException.class)
    public void attributeOfAnotherType() throws Exception {
        RtspRequest req = new RtspRequest(RtspMethods.SETUP, URI.create("rtsp://127.0.0.1/"));
        req.setAttribute(ServerRequestAttrs.CHANNEL, "not a channel");
        // The untyped lookup by name returns the stored value whatever its type; only the typed
        // lookup below checks the type.
        assertEquals("not a channel", req.getAttribute(ServerRequestAttrs.CHANNEL.toString()).get());
        req.getAttribute(ServerRequestAttrs.CHANNEL, io.netty.channel.Channel.class);
    }

    /** A copy (as of a cached response) is changed without touching the original. */
    @Test
    public void copyIsIndependent() {
        RtspResponse original = new RtspResponseBuilder(RtspResponseStatuses.OK).text("sdp").result();
        RtspResponse copy = new RtspResponseBuilder(original).session("1").result();
        copy.getContent().setByte(0, 'X');
        copy.setContent(Unpooled.EMPTY_BUFFER);
        assertFalse(original.getSession().isPresent());
        assertEquals("sdp", original.getContent().toString(StandardCharsets.UTF_8));
        // content-length still reads 3, the length of the original content.
        assertEquals("3", original.getHeader("content-length").get());
    }

}
