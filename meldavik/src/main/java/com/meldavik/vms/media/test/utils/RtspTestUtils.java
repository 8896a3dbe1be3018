/*
 * Static helpers for RTSP tests that build fixed SDP texts, parse them into javax.sdp
 * SessionDescription objects, convert an RtspResponse into a Netty FullHttpResponse, and hand out
 * UDP port pairs. Each SDP builder appends lines to a StringBuilder, runs the text through the
 * NIST SDPAnnounceParser and returns null if parsing fails. The one-argument multicast and unicast
 * builders delegate to their three-argument forms. The only shared mutable state is portSequence,
 * which is set once at class load and afterwards changed only inside allocateUdpPortPair while
 * holding portSequenceLock.
 */
package com.meldavik.vms.media.test.utils;

import com.meldavik.stargate.media.rtsp.RtspResponse;

import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.text.ParseException;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sdp.SessionDescription;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers for RTSP tests. They build fixed SDP session descriptions and hand out UDP port
 * pairs.
 */
public class RtspTestUtils {

    /**
     * Lower bound of the port range, and the value the sequence wraps back to.
     */
    private static final int EPHEMERAL_RANGE_START = 49152;
    /**
     * Upper bound of the port range. Because the wrap test is strictly greater-than, a pair can
     * start at exactly 61000, which puts its odd port at 61001, one above this bound.
     */
    private static final int EPHEMERAL_RANGE_END = 61000;
    /**
     * Random start in [49152, 61000). This value itself is never handed out, because each
     * allocation advances first.
     */
    private static int portSequence = ThreadLocalRandom.current().nextInt(EPHEMERAL_RANGE_START, EPHEMERAL_RANGE_END);
    /**
     * Guards every read and write of portSequence after class initialization. The static block
     * writes the field without it because the JVM runs class initialization on a single thread.
     */
    private static final Lock portSequenceLock = new ReentrantLock();

    static {
        // Rounds an odd start up to even so every pair is (even, odd), e.g. 50001 becomes 50002
        // and yields pairs (50004, 50005), (50006, 50007). 60999 becomes 61000, which is still
        // within range.
        portSequence = portSequence + (portSequence % 2);
    }

    // prevent external instances
    private RtspTestUtils() {}

    /**
     * Copies status and headers. Content-Length is set only when there is content, and equals the
     * number of bytes copied.
     */
    public static FullHttpResponse toHttpResponse(RtspResponse res) {
        // The status line carries the RTSP/1.0 version instead of an HTTP one, and the response
        // starts with an empty content buffer that the copy below fills.
        FullHttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, res.status());
        // set replaces any headers already on the new response with all of those from res.
        response.headers().set(res.headers());
        if(res.hasContent()) {
            response.content().writeBytes(res.getContent());
            // The length is read back from the buffer after the write, so it counts exactly the
            // bytes that were copied.
            HttpUtil.setContentLength(response, response.content().readableBytes());
        }
        return response;
    }

    /**
     * Audio is enabled and there is no third track, so the result has two sections: audio with
     * control track1 and video with control track2.
     */
    public static SessionDescription createMulticastSdp(String videoSubtype) {
        return createMulticastSdp(videoSubtype, true, Optional.empty());
    }

    /**
     * Only the video section is written, and it keeps control track2.
     */
    public static SessionDescription createMulticastSdpWithoutAudio(String videoSubtype) {
        return createMulticastSdp(videoSubtype, false, Optional.empty());
    }


    /**
     * Media sections appear in this order: optional audio as track1, video as track2, and an
     * optional extra track as track3 with the given media type and payload 0. Control names are
     * fixed, so video is always track2 even without audio. Each section has its own multicast
     * connection line with TTL 10.
     */
    public static SessionDescription createMulticastSdp(String videoSubtype, boolean audioTrackEnabled,
                                                        Optional<String> extraTrackMediaTypeOpt) {

        // These session-level lines are the same on every call. No session-level connection line
        // is written, so each media section below supplies its own.
        StringBuilder sdpBuilder = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- 1756758 1 IN IP4 192.168.0.42\r\n")
                .append("s=A fake SDP for a multicast session in testing\r\n")
                .append("i=stream1m\r\n")
                .append("t=0 0\r\n")
                .append("a=tool:Acme Streaming Server 2013-08-16\r\n")
                .append("a=type:broadcast\r\n")
                .append("a=control:*\r\n")
                .append("a=range:npt=0-\r\n")
                ;

        if (audioTrackEnabled) {
            // Audio uses static payload type 0 on port 6880 and has no rtpmap line.
            sdpBuilder.append("m=audio 6880 RTP/AVP 0\r\n")
            .append("c=IN IP4 239.168.0.42/10\r\n")
            .append("a=label:meldavik.2.1.1\r\n")
            .append("a=control:track1\r\n")
            ;
        }

        // The rtpmap encoding name is the uppercased subtype, so "h264" gives "a=rtpmap:96
        // H264/90000". The fmtp line that follows is identical for every subtype.
        sdpBuilder.append("m=video 6780 RTP/AVP 96\r\n")
                .append("c=IN IP4 239.168.0.42/10\r\n")
                .append(String.format("a=rtpmap:96 %s/90000\r\n", videoSubtype.toUpperCase()))
                .append("a=fmtp:96 packetization-mode=1;profile-level-id=640032;sprop-parameter-sets=J2QAMq2EBUViuKxUcQgKisVxWKjiECSFITk8nyfk/k/J8nm5s00IEkKQnJ5Pk/J/J+T5PNzZphcqAeAIn5YQAAA+gAACcQYAAA9CQAA9CRve60g=,KP4Briw=\r\n")
                .append("a=label:meldavik.1.1.1\r\n")
                .append("a=extmap:1 http://vendor.example/042010/ext.htm#lowLatency\r\n")
                .append("a=control:track2\r\n")
                ;

        // An empty Optional means no third media section is written.
        final String extraTrackMediaType = extraTrackMediaTypeOpt.orElse(null);

        if ( extraTrackMediaType != null ) {
            // The media type string is inserted unchanged, so "application" gives "m=application
            // 6980 RTP/AVP 0".
            sdpBuilder.append(String.format("m=%s 6980 RTP/AVP 0\r\n", extraTrackMediaType))
                .append("c=IN IP4 239.168.0.42/10\r\n")
                .append("a=label:meldavik.2.1.1\r\n")
                .append("a=control:track3\r\n")
                ;
        }

        String sdp = sdpBuilder.toString();

        try {
            // The whole text is parsed in one pass, and each call builds a new SessionDescription.
            SDPAnnounceParser parser = new SDPAnnounceParser(sdp);
            return parser.parse();
        } catch (ParseException ex) {
            // Returns null when the parser rejects the text, so callers must handle null.
            return null;
        }
    }

    public static SessionDescription createUdiCam5000SessionDescription() {
        String sdp = new StringBuilder().append("v=0\r\n")
                .append("o=- 1403325431810294 1 IN IP4 192.168.10.141\r\n")
                .append("s=A fake SDP for a udi session in testing\r\n")
                .append("i=Acme RTSP Streaming Server\r\n")
                .append("t=0 0\r\n")
                .append("a=tool:LIVE555 Streaming Media v2009.09.04\r\n")
                .append("a=type:broadcast\r\n")
                .append("a=control:*\r\n")
                .append("a=range:npt=0-\r\n")
                .append("m=video 0 RTP/AVP 96\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtpmap:96 H264/90000\r\n")
                .append("a=control:track1\r\n")
                .toString();

        try {
            SDPAnnounceParser parser = new SDPAnnounceParser(sdp);
            return parser.parse();
        }
        catch (ParseException ex) {
            // As in the other builders, a parse failure is returned as null and not thrown.
            return null;
        }
    }

    /**
     * A single MJPEG track, static payload type 26, with absolute control URLs at both session and
     * media level.
     */
    public static SessionDescription createAxisMjpegSessionDescription() {
        // Payload type 26 is static, so no rtpmap line is written. The e=NONE line is parsed along
        // with the rest of the text.
        String sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- 1458145230115938 1458145230115938 IN IP4 10.220.232.135\r\n")
                .append("s=Media Presentation\r\n")
                .append("e=NONE\r\n")
                .append("t=0 0\r\n")
                .append("a=control:rtsp://10.220.232.135/onvif-media/media.amp?profile=bandwidth_jpeg&sessiontimeout=60&streamtype=unicast\r\n")
                .append("a=range:npt=0.000000-\r\n")
                .append("m=video 0 RTP/AVP 26\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=framesize:26 1280-960\r\n")
                .append("a=control:rtsp://10.220.232.135/onvif-media/media.amp/trackID=1?profile=bandwidth_jpeg&sessiontimeout=60&streamtype=unicast\r\n")
                .toString();
        try {
            SDPAnnounceParser parser = new SDPAnnounceParser(sdp);
            return parser.parse();
        }
        catch (ParseException ex) {
            // Callers get null, not an exception, when the parser rejects this text.
            return null;
        }
    }

    /**
     * Gives audio as track1 and video as track2, both with connection 0.0.0.0.
     */
    public static SessionDescription createUnicastSdp(String videoSubtype) {
        return createUnicastSdp(videoSubtype, true, Optional.empty());
    }
    public static SessionDescription createUnicastSdpWithoutAudio(String videoSubtype) {
        // Only the video section is written, still with control track2.
        return createUnicastSdp(videoSubtype, false, Optional.empty());
    }


    public static SessionDescription createUnicastSdp(String videoSubtype, boolean audioTrackEnabled,
                                                      Optional<String> extraTrackMediaTypeOpt) {

        StringBuilder sdpBuilder = new StringBuilder()
            .append("v=0\r\n")
            .append("o=- 1756758 1 IN IP4 192.168.0.42\r\n")
            .append("s=A fake SDP for a unicast session in testing\r\n")
            .append("i=stream1m\r\n")
            .append("t=0 0\r\n")
                .append("a=type:broadcast\r\n")
                .append("a=control:*\r\n")
                .append("a=range:npt=0-\r\n")
                ;

        if (audioTrackEnabled) {
            // Each section carries its own unspecified connection address, as in the multicast
            // form.
            sdpBuilder.append("m=audio 6880 RTP/AVP 0\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=label:meldavik.2.1.1\r\n")
                    .append("a=control:track1\r\n")
                    ;
        }

        // Uppercases the subtype in the rtpmap line, as in the multicast builder, for example
        // "mpeg4" becomes MPEG4.
        sdpBuilder.append("m=video 6780 RTP/AVP 96\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append(String.format("a=rtpmap:96 %s/90000\r\n", videoSubtype.toUpperCase()))
                .append("a=fmtp:96 packetization-mode=1;profile-level-id=640032;sprop-parameter-sets=J2QAMq2EBUViuKxUcQgKisVxWKjiECSFITk8nyfk/k/J8nm5s00IEkKQnJ5Pk/J/J+T5PNzZphcqAeAIn5YQAAA+gAACcQYAAA9CQAA9CRve60g=,KP4Briw=\r\n")
                .append("a=label:meldavik.1.1.1\r\n")
                .append("a=extmap:1 http://vendor.example/042010/ext.htm#lowLatency\r\n")
                .append("a=control:track2\r\n")
                ;

        final String extraTrackMediaType = extraTrackMediaTypeOpt.orElse(null);

        // An empty Optional writes no third section. Otherwise the section uses port 6980, payload
        // type 0 and control track3.
        if ( extraTrackMediaType != null ) {
            sdpBuilder.append(String.format("m=%s 6980 RTP/AVP 0\r\n", extraTrackMediaType))
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=label:meldavik.2.1.1\r\n")
                .append("a=control:track3\r\n")
            ;
        }

        String sdp = sdpBuilder.toString();

        try {
            SDPAnnounceParser parser = new SDPAnnounceParser(sdp);
            return parser.parse();
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * The connection line is at session level, the session control is singleTrack, and the video
     * media section has no control attribute of its own.
     */
    public static SessionDescription createUnicastSdpSingleTrack(String videoSubtype) {
        // Here the connection line sits at session level, so it applies to the single media
        // section, which has no connection line of its own.
        StringBuilder sdpBuilder = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- 1756758 1 IN IP4 192.168.0.42\r\n")
                .append("s=A fake SDP for a unicast session in testing\r\n")
                .append("i=stream1m\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("t=0 0\r\n")
                .append("a=type:broadcast\r\n")
                .append("a=control:singleTrack\r\n")
                .append("a=range:npt=0-\r\n");

        // The media section has no a=control attribute, which leaves the session-level singleTrack
        // control as the only one in the description.
        sdpBuilder.append("m=video 6780 RTP/AVP 96\r\n")
                .append(String.format("a=rtpmap:96 %s/90000\r\n", videoSubtype.toUpperCase()))
                .append("a=fmtp:96 packetization-mode=1;profile-level-id=640032;sprop-parameter-sets=J2QAMq2EBUViuKxUcQgKisVxWKjiECSFITk8nyfk/k/J8nm5s00IEkKQnJ5Pk/J/J+T5PNzZphcqAeAIn5YQAAA+gAACcQYAAA9CQAA9CRve60g=,KP4Briw=\r\n")
                .append("a=label:meldavik.1.1.1\r\n")
                .append("a=extmap:1 http://vendor.example/042010/ext.htm#lowLatency\r\n");

        String sdp = sdpBuilder.toString();

        try {
            SDPAnnounceParser parser = new SDPAnnounceParser(sdp);
            return parser.parse();
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Audio and video on port 0 with long absolute control URLs whose query values are
     * percent-encoded.
     */
    public static SessionDescription createLongSdp() {
        // Both media sections use port 0. Each control URL carries another RTSP URL inside its
        // streaming_uri query value, percent-encoded so that characters such as ':' (%3A) and '/'
        // (%2F) stay within that one value. The audio URL ends in track1 and the video URL ends in
        // track2.
        final String sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- 1756758 1 IN IP4 192.168.0.42\r\n")
                .append("s=A fake SDP for a multicast session in testing\r\n")
                .append("i=stream1m\r\n")
                .append("t=0 0\r\n")
                .append("a=tool:Acme Streaming Server 2013-08-16\r\n")
                .append("a=type:broadcast\r\n")
                .append("a=control:rtsp://127.0.0.1:42424/live?data_source_id=uuid%3Acamera_1%3Avideo&transport_type=UDP_UNICAST&streaming_uri=rtsp%3A%2F%2F127.0.0.1%3A43434%2Fstream1m%2F&device_id=uuid%3Acamera_1\r\n")
                .append("a=range:npt=0-\r\n")
                .append("m=audio 0 RTP/AVP 0\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=label:meldavik.2.1.1\r\n")
                .append("a=control:rtsp://127.0.0.1:42424/live?data_source_id=uuid%3Acamera_1%3Avideo&transport_type=UDP_UNICAST&streaming_uri=rtsp%3A%2F%2F127.0.0.1%3A43434%2Fstream1m%2Ftrack1&device_id=uuid%3Acamera_1\r\n")
                .append("m=video 0 RTP/AVP 96\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtpmap:96 H264/90000\r\n")
                .append("a=fmtp:96 packetization-mode=1;profile-level-id=640032;sprop-parameter-sets=J2QAMq2EBUViuKxUcQgKisVxWKjiECSFITk8nyfk/k/J8nm5s00IEkKQnJ5Pk/J/J+T5PNzZphcqAeAIn5YQAAA+gAACcQYAAA9CQAA9CRve60g=,KP4Briw=\r\n")
                .append("a=label:meldavik.1.1.1\r\n")
                .append("a=extmap:1 http://vendor.example/042010/ext.htm#lowLatency\r\n")
                .append("a=control:rtsp://127.0.0.1:42424/live?data_source_id=uuid%3Acamera_1%3Avideo&transport_type=UDP_UNICAST&streaming_uri=rtsp%3A%2F%2F127.0.0.1%3A43434%2Fstream1m%2Ftrack2&device_id=uuid%3Acamera_1\r\n")
                .toString();

        try {
            SDPAnnounceParser parser = new SDPAnnounceParser(sdp);
            return parser.parse();
        } catch (ParseException ex) {
            return null;
        }
    }


    /**
     * Uses LF line endings instead of CRLF and a session-level connection to host. Video comes
     * first, with videoSubtype used as given and not uppercased, then PCMU audio on payload 97.
     * Control URLs are built from host, port and deviceUdn.
     */
    public static SessionDescription createRecorderSdp(String host, int port, String deviceUdn, String videoSubtype) {

        String sdp = new StringBuilder().append("v=0\n").append(String.format("o=- 1410294310000 0 IN IP4 %s\n", host))
                .append("s=Acme Video Stream\n")
                .append(String.format("c=IN IP4 %s\n", host))
                .append("t=0 0\n")
                .append(String.format("a=control:rtsp://%s:%d/control/%s/playback\n", host, port, deviceUdn))
                .append("m=video 0 RTP/AVP 96\n")
                .append(String.format("a=rtpmap:96 %s/90000\n", videoSubtype))
                .append(String.format("a=control:rtsp://%s:%d/control/%s/playback/video\n", host, port, deviceUdn))
                .append("m=audio 0 RTP/AVP 97\n")
                .append("a=rtpmap:97 PCMU/8000\n")
                .append(String.format("a=control:rtsp://%s:%d/control/%s/playback/audio\n", host, port, deviceUdn))
                .append("\n")
                .toString();
        try {
            // The parser is used directly without a local variable, and failures map to null as in
            // the other builders.
            return new SDPAnnounceParser(sdp).parse();
        }
        catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Returns two adjacent ports (even, odd) whose first port lies in [49152, 61000]. There are
     * 5925 possible even starts, so a pair is handed out again only after 5925 calls, once the
     * sequence has wrapped.
     */
    public static Pair<Integer, Integer> allocateUdpPortPair() {
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually acquired.
        portSequenceLock.lock();
        try {
            // Steps by 2 to keep pairs (even, odd), and wraps once past 61000. From 60998 the next
            // pair is (61000, 61001), then (49152, 49153). The lock keeps concurrent callers from
            // receiving the same step.
            portSequence = portSequence + 2;
            // The comparison is strictly greater-than, so 61000 itself is used before the sequence
            // wraps. Starting from 61000, the next call steps to 61002, which wraps to 49152.
            if ( portSequence > EPHEMERAL_RANGE_END) {
                portSequence = EPHEMERAL_RANGE_START;
            }
            // The pair is built from the updated value while the lock is still held, so it matches
            // the step this caller took.
            return Pair.of(portSequence, portSequence + 1);
        } finally {
            portSequenceLock.unlock();
        }
    }
}
