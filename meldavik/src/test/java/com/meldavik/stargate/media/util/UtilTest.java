/*
 * Checks that RtspControlUri refuses the TRACK type when no media type is given but takes
 * AGGREGATE with ANY_TYPE and no rtpmap, and that NetworkUtils.findMulticastInterface finds an
 * interface for a multicast group but refuses a unicast loopback address.
 */
package com.meldavik.stargate.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;

import java.net.URI;
import java.util.Optional;

import org.junit.Test;

public class UtilTest {

    @Test
    public void rtspControlUriNeedsMediaTypeForTracks() {
        URI uri = URI.create("rtsp://127.0.0.1:5544/cam/track1");
        Optional<HostAndPort> hp = Optional.of(HostAndPort.fromParts("127.0.0.1", 5544));
        // The three-argument constructor gives no media type, which TRACK needs.
        assertThrows(IllegalArgumentException.class, () -> new RtspControlUri(uri, hp, RtspControlUri.ControlType.TRACK));
        RtspControlUri aggregate = new RtspControlUri(uri, hp, RtspControlUri.ControlType.AGGREGATE);
        assertEquals(MediaType.ANY_TYPE, aggregate.getMediaType());
        assertFalse(aggregate.getRtpMap().isPresent());
    }

    @Test
    public void findMulticastInterface() throws Exception {
        assertNotNull(NetworkUtils.findMulticastInterface("239.168.0.42"));
        assertThrows(IllegalArgumentException.class, () -> NetworkUtils.findMulticastInterface("127.0.0.1"));
    }
}
