/*
 * Runs the RTSP client against live servers on loopback: either the library's server wrapper with
 * a test handler, or a bare socket playing the server. serve picks a free port, starts the server
 * with the given handler and connects a client to its stream1 URI. tearDown closes whichever of
 * the two a test created. The tests cover a whole session with UDP delivery, Basic and Digest
 * authentication, refusal of requests sent by the server, matching of out-of-order responses by
 * CSeq, and interleaved RTP fed into a pipeline.
 */
package com.meldavik.stargate.media.rtsp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.vms.media.test.utils.FakeNsmRtspServer;
import com.meldavik.vms.media.test.utils.FakeRtspController;
import com.meldavik.vms.media.test.utils.RtspServerNonBlockingWrapper;

import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The RTSP client against the library's own RtspServer.
 */
public class RtspClientTest {

    /**
     * Set by serve or directly by a test, and closed in tearDown when present.
     */
    private RtspServerNonBlockingWrapper server;
    private RtspClient client;
    private int port;

    /**
     * Binds an ephemeral loopback port, closes the socket and returns the port number for a server
     * to use.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private URI serve(IRtspRequestHandler handler, Credentials creds) throws Exception {
        port = freePort();
        server = new RtspServerNonBlockingWrapper(port, handler);
        server.start();
        URI uri = URI.create("rtsp://127.0.0.1:" + port + "/stream1/");
        client = new RtspClient(uri, creds, false);
        // inititialize runs before the URI is returned, so each test starts with a client already
        // connected.
        client.inititialize();
        return uri;
    }

    @After
    public void tearDown() throws Exception {
        // Either may be null when a test made only one of them or failed before serve.
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Sends one request with an optional extra header and waits up to 5 s for its response.
     */
    private RtspResponse send(HttpMethod method, URI uri, String header, String value) throws Exception {
        RtspRequest req = new RtspRequestBuilder(method, uri).build();
        if (header != null) {
            req.setHeader(header, value);
        }
        return client.sendRequest(req, 5, TimeUnit.SECONDS);
    }

    /** OPTIONS to TEARDOWN against FakeRtspController; PLAY makes it send its RTP packet by UDP. */
    @Test
    public void sessionAgainstFakeController() throws Exception {
        TransportParameters unicast = TransportParameters.builder().transportType(TransportTypeEnum.UDP_UNICAST).build();
        // 5544 is the port the controller writes into its responses; the Content-Base check below
        // sees 5544, not the port the server listens on.
        URI uri = serve(new FakeRtspController(5544, unicast, MediaType.parse("video/h264")), null);
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // If the RTP packet never comes, the receive fails after 5 s instead of hanging.
            udp.setSoTimeout(5000);
            assertTrue(send(RtspMethods.OPTIONS, uri, null, null).getPublic().get().contains("GET_PARAMETER"));

            RtspResponse describe = client.describe(uri);
            assertEquals("rtsp://127.0.0.1:5544/stream1/", describe.getHeader("Content-Base").get());
            assertEquals("application/sdp", describe.getHeader("Content-Type").get());
            String sdp = describe.getContent().toString(StandardCharsets.UTF_8);
            assertEquals(2, new SDPAnnounceParser(sdp).parse().getMediaDescriptions(false).size());

            // The client port pair is the bound UDP port and the one above it; the controller's
            // packet is expected on the first.
            RtspResponse setup = send(RtspMethods.SETUP, uri.resolve("track2"), "Transport",
                    "RTP/AVP;unicast;client_port=" + udp.getLocalPort() + "-" + (udp.getLocalPort() + 1));
            String session = setup.getSession().get().id();
            assertEquals(TransportTypeEnum.UDP_UNICAST,
                    TransportParameters.parse(setup.getTransport().get()).getTransportType());

            assertEquals(session, send(RtspMethods.PLAY, uri, "Session", session).getSession().get().id());
            DatagramPacket dp = new DatagramPacket(new byte[1500], 1500);
            // PLAY makes the controller send one packet, whose marker, SSRC 123 and three-byte
            // payload are checked.
            udp.receive(dp);
            RtpPacket rtp = RtpPacket.decode(Unpooled.wrappedBuffer(dp.getData(), 0, dp.getLength()));
            assertTrue(rtp.hasMarker());
            assertEquals(123, rtp.ssrc());
            assertEquals(Unpooled.wrappedBuffer(new byte[] {1, 2, 3}), rtp.data());

            assertEquals(session, send(RtspMethods.GET_PARAMETER, uri, "Session", session).getSession().get().id());
            assertEquals(200, send(RtspMethods.TEARDOWN, uri, "Session", session).status().code());
            // The controller serves no PAUSE: the 405 reaches the client as an exception.
            try {
                send(RtspMethods.PAUSE, uri, "Session", session);
                fail();
            } catch (RtspClientException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().startsWith("405"));
            }
        }
    }

    /** A 401 is answered once with the scheme the server asked for. */
    @Test
    public void answersBasicAndDigestChallenges() throws Exception {
        String digest = "Digest realm=\"cams\", nonce=\"abc123\", algorithm=MD5";
        IRtspRequestHandler handler = new IRtspRequestHandler() {
            @Override
            public RtspResponse handleOptions(RtspRequest req) {
                Optional<String> auth = req.getHeader("Authorization");
                // Paths ending in basic compare the Authorization header with a fixed value. The
                // others recompute the Digest response as the MD5 of HA1, the nonce and HA2 joined
                // by colons, where HA1 is the MD5 of user, realm and password and HA2 the MD5 of
                // method and URI.
                boolean ok = req.uri().getPath().endsWith("basic")
                        ? auth.equals(Optional.of("Basic dXNlcjpwYXNz"))
                        : auth.isPresent() && auth.get().contains(String.format("response=\"%s\"",
                                DigestUtils.md5Hex(DigestUtils.md5Hex("user:cams:pass") + ":abc123:"
                                        + DigestUtils.md5Hex("OPTIONS:" + req.uri()))));
                RtspResponse res = new RtspResponseBuilder(ok ? RtspResponseStatuses.OK
                        : RtspResponseStatuses.UNAUTHORIZED).result();
                // Only a refused request carries a challenge, in the scheme matching the path.
                if (!ok) {
                    res.setHeader("WWW-Authenticate", req.uri().getPath().endsWith("basic")
                            ? "Basic realm=\"cams\"" : digest);
                }
                return res;
            }
        };
        URI uri = serve(handler, new Credentials("user", "pass"));
        assertEquals(200, send(RtspMethods.OPTIONS, uri.resolve("basic"), null, null).status().code());
        // The Digest exchange runs on a new client with the same credentials.
        client.close();
        client = new RtspClient(uri, new Credentials("user", "pass"), false);
        client.inititialize();
        assertEquals(200, send(RtspMethods.OPTIONS, uri.resolve("digest"), null, null).status().code());
    }

    @Test
    public void malformedChallenges() throws Exception {
        Credentials creds = new Credentials("user", "pass");
        // parse must reject each header with RtspClientException; reaching fail names the header
        // that got through.
        for (String header : new String[] {"Digest", "Digest realm=\"cams\"", "Bearer token=x"}) {
            try {
                AuthenticationChallenge.parse(creds, Optional.of(header));
                fail(header);
            } catch (RtspClientException expected) {
                // no space, Digest without nonce, unknown scheme
            }
        }
    }

    /** A request the server sends is refused with 405, its CSeq echoed. */
    @Test
    public void refusesServerRequests() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A plain ServerSocket stands in for the server, so the test controls every byte the
            // client sees.
            client = new RtspClient(URI.create("rtsp://127.0.0.1:" + ss.getLocalPort() + "/"));
            client.inititialize();
            try (Socket s = ss.accept()) {
                s.setSoTimeout(5000);
                s.getOutputStream().write("OPTIONS * RTSP/1.0\r\nCSeq: 7\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                // The client must answer the server's request with a 405 status line.
                assertEquals("RTSP/1.0 405 Method Not Allowed", in.readLine());
                String line;
                boolean cseq = false;
                // Header lines run until the blank line that ends the response; CSeq: 7 must be
                // among them.
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    cseq |= line.equals("CSeq: 7");
                }
                assertTrue(cseq);
            }
        }
    }

    /** Two requests in flight, answered in reverse order, each reach their own waiter. */
    @Test
    public void matchesResponsesByCSeq() throws Exception {
        CountDownLatch optionsAnswered = new CountDownLatch(1);
        URI uri = serve(new IRtspRequestHandler() {
            @Override
            public RtspResponse handleDescribe(RtspRequest req) throws Exception {
                // DESCRIBE is held until OPTIONS has been handled or 5 s have passed, so its
                // answer comes second although it was sent first.
                optionsAnswered.await(5, TimeUnit.SECONDS);
                return new RtspResponseBuilder(RtspResponseStatuses.OK).text("describe").result();
            }

            @Override
            public RtspResponse handleOptions(RtspRequest req) {
                optionsAnswered.countDown();
                return new RtspResponseBuilder(RtspResponseStatuses.OK).setPublic("OPTIONS").result();
            }
        }, null);
        // Both requests are sent without waiting for an answer, so they are in flight together.
        RtspClient.AsyncResponse describe = client.asyncRequest(
                new RtspRequestBuilder(RtspMethods.DESCRIBE, uri).build(), 5, TimeUnit.SECONDS);
        RtspClient.AsyncResponse options = client.asyncRequest(
                new RtspRequestBuilder(RtspMethods.OPTIONS, uri).build(), 5, TimeUnit.SECONDS);
        // Each waiter gets the response that belongs to its own request: OPTIONS its Public
        // header, DESCRIBE its text body.
        assertEquals("OPTIONS", options.get(5, TimeUnit.SECONDS).getPublic().get());
        assertEquals("describe", describe.get(5, TimeUnit.SECONDS).getContent().toString(StandardCharsets.UTF_8));
    }

    /** FakeNsmRtspServer replays the H.264 capture interleaved; the adapter heads a pipeline. */
    @Test
    public void interleavedRtpReachesPipeline() throws Exception {
        URI uri = serve(new FakeNsmRtspServer(5544, MediaType.parse("video/h264")), null);
        List<WrappedBuffer> received = new CopyOnWriteArrayList<>();
        // Counts down once per buffer reaching the sink; 13 are expected from the replay.
        CountDownLatch all = new CountDownLatch(13);
        // The client's interleaved adapter is the pipeline source, so RTP arriving on the RTSP
        // connection flows through to the sink.
        Pipeline pipeline = Pipeline.builder().source(client.getInterleavedAdapter())
                .sink((FunctionalSink) buf -> {
                    received.add(buf);
                    all.countDown();
                    return true;
                }).build();
        pipeline.start();
        // SETUP asks for TCP interleaving on channels 0-1; every buffer received is then expected
        // on channel 1 with payload type 96.
        String session = send(RtspMethods.SETUP, uri.resolve("track2"), "Transport",
                "RTP/AVP/TCP;unicast;interleaved=0-1").getSession().get().id();
        send(RtspMethods.PLAY, uri, "Session", session);
        assertTrue(all.await(5, TimeUnit.SECONDS));
        for (WrappedBuffer buf : received) {
            assertEquals(1, buf.getChannel());
            RtpPacket rtp = RtpPacket.decode(buf.getBufferForRead());
            assertEquals(96, rtp.payloadType());
        }
        pipeline.stop();
    }

}
