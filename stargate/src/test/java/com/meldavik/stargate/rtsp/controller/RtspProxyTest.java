/*
 * Runs a real RtspServer with an RtspController on a daemon thread, wired to a FakeRtspController
 * device and a RelayServiceStandIn through a ZeroMQRelayClient, then talks raw RTSP to it over
 * TCP. Each request path carries the device endpoint, so proxied calls land on the device, whose
 * controller counts methods in deviceRequests. Relay calls pass through a recording proxy that
 * logs into relayCalls. Both collections and the ControllerContext live for the whole class, so
 * most tests compare counts before and after instead of absolute values.
 */
package com.meldavik.stargate.rtsp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.standin.DeviceStandIn;
import com.meldavik.standin.RelayServiceStandIn;
import com.meldavik.stargate.application.Configuration;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.relay.client.IRelayClient;
import com.meldavik.stargate.relay.client.ZeroMQRelayClient;
import com.meldavik.stargate.rtsp.server.RtspServer;
import com.meldavik.vms.media.test.utils.FakeRtspController;
import com.meldavik.vms.media.test.utils.RtspServerNonBlockingWrapper;

import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxied requests, session expiry and device upkeep through Stargate's RtspServer,
 * RtspController and ZeroMQRelayClient, joined as Application joins them, against the device
 * (FakeRtspController with multicast parameters) and the relay stand-in; then the faults.
 */
public class RtspProxyTest {

    /**
     * Counts requests per RTSP method name that reached the device; merge starts a method at 1 and
     * adds 1 per request. The map is shared across tests, so only the OPTIONS test checks an
     * absolute count.
     */
    static final Map<String, Integer> deviceRequests = new ConcurrentHashMap<>();
    /**
     * Each entry reads "<method> <first argument>" for an IRelayClient call, or "<method> " for a
     * call without arguments.
     */
    static final List<String> relayCalls = new CopyOnWriteArrayList<>();
    /**
     * The same ControllerContext the controller uses, so tests can look up the client sessions and
     * device connections the proxy created.
     */
    static ControllerContext context;
    static RtspServerNonBlockingWrapper device;
    static RelayServiceStandIn relay;
    static ZeroMQRelayClient relayClient;
    static RtspServer proxy;
    static int devicePort, proxyPort;
    static String base;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        devicePort = freePort();
        // The device stand-in's controller, counting the requests that reach it.
        device = new RtspServerNonBlockingWrapper(devicePort, new FakeRtspController(devicePort,
                TransportParameters.parse(DeviceStandIn.MULTICAST_TRANSPORT), MediaType.create("video", "H264")) {
            @Override
            public Optional<RtspResponse> beforeHandle(RtspRequest request) {
                deviceRequests.merge(request.methodAsString(), 1, Integer::sum);
                return Optional.empty();
            }
        });
        device.start();
        int relayPort = freePort();
        relay = new RelayServiceStandIn("tcp://127.0.0.1:" + relayPort).start();
        Configuration.ZMQ zmq = new Configuration.ZMQ();
        zmq.address = "127.0.0.1";
        zmq.port = relayPort;
        relayClient = new ZeroMQRelayClient(zmq);
        // Records each call on its way to the ZeroMQ client.
        IRelayClient recording = (IRelayClient) Proxy.newProxyInstance(IRelayClient.class.getClassLoader(),
                new Class<?>[] { IRelayClient.class }, (p, method, args) -> {
                    // Reflection passes null args to a no-argument method such as reinit, hence
                    // the check. Only the first argument is logged, which for refresh and
                    // removeGroup is the group token.
                    relayCalls.add(method.getName() + " " + (args == null ? "" : args[0]));
                    try {
                        return method.invoke(relayClient, args);
                    }
                    catch (InvocationTargetException e) {
                        // Method.invoke wraps whatever the client throws; rethrowing the cause
                        // lets the controller see the client's own exception.
                        throw e.getCause();
                    }
                });
        RtspController controller = new RtspController(recording);
        // The controller and the context get the same recording client, so relay calls made
        // through either one land in relayCalls.
        controller.setControllerContext(context = new ControllerContext(recording));
        Configuration.Server server = new Configuration.Server();
        server.port = proxyPort = freePort();
        proxy = new RtspServer(server, controller);
        // A daemon thread does not keep the JVM alive if the server is still running at exit.
        // waitFor then holds the tests back until isRunning reports true, for at most about 5 s.
        Thread thread = new Thread(proxy, "proxy");
        thread.setDaemon(true);
        thread.start();
        waitFor(proxy::isRunning);
        base = "rtsp://127.0.0.1:" + proxyPort + "/127.0.0.1:" + devicePort + "/stream1m";
    }

    @AfterClass
    public static void stop() throws Exception {
        proxy.shutdown();
        device.shutdown();
        relayClient.close();
        relay.close();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so about 5 s in all. The final check turns a
        // condition that never held into an assertion failure rather than a silent return.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static final class Reply {
        int status;
        /**
         * Keys are case-insensitive, so a lookup such as Content-Length matches whatever case the
         * proxy writes.
         */
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String body;
    }

    /**
     * Sends the request text to the proxy on a new connection and reads one reply.
     */
    static Reply send(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
            socket.setSoTimeout(5000);
            // rtsp ends every line with CRLF, so this extra CRLF is the blank line that closes the
            // header block.
            socket.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Reply reply = new Reply();
            // The status is the second space-separated token of the status line, e.g. "RTSP/1.0
            // 200 OK" gives 200.
            reply.status = Integer.parseInt(in.readLine().split(" ")[1]);
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                // Splits at the first colon only, so values that hold colons, such as the URLs in
                // RTP-Info or Content-Base, stay whole.
                reply.headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
            }
            // A reply without Content-Length gets an empty body.
            char[] body = new char[Integer.parseInt(reply.headers.getOrDefault("Content-Length", "0"))];
            // A single read may return fewer characters than asked, so n advances by what arrived
            // until the array is full.
            for (int n = 0; n < body.length; n += in.read(body, n, body.length - n)) {
            }
            reply.body = new String(body);
            return reply;
        }
    }

    static Reply rtsp(String method, String uri, String... headers) throws Exception {
        // Each request goes out on its own connection, so a fixed CSeq of 1 is used throughout.
        StringBuilder request = new StringBuilder(method + " " + uri + " RTSP/1.0\r\nCSeq: 1\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        return send(request.toString());
    }

    /**
     * DESCRIBE, then SETUP of the video track for the two client sockets; returns the reply.
     */
    static Reply setup(DatagramSocket rtp, DatagramSocket rtcp) throws Exception {
        // DESCRIBE must come first, since errorsAnswerRtspStatuses shows that a SETUP to a device
        // with no prior DESCRIBE gets 500.
        assertEquals(200, rtsp("DESCRIBE", base).status);
        return rtsp("SETUP", base + "/track2", "Transport: RTP/AVP;unicast;client_port="
                + rtp.getLocalPort() + "-" + rtcp.getLocalPort());
    }

    static DatagramSocket clientSocket() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 1 s timeout bounds each receive in relayed, so a stream that is not forwarded shows
        // up as false rather than a hang.
        socket.setSoTimeout(1000);
        return socket;
    }

    /**
     * Sends a datagram to the device's multicast group (TTL 0, loopback) and says whether the
     * client socket received it.
     */
    static boolean relayed(int groupPort, DatagramSocket client) throws Exception {
        // The payload is unique per call, so the loop below skips datagrams left in the socket by
        // earlier sends.
        String data = "rtp-" + System.nanoTime();
        try (DatagramChannel sender = DatagramChannel.open(StandardProtocolFamily.INET)) {
            sender.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            // TTL 0 together with the loopback interface keeps the group traffic on this host.
            sender.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 0);
            sender.send(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)), new InetSocketAddress("239.168.0.42", groupPort));
        }
        // 100 bytes hold the payload: "rtp-" plus at most 20 characters for a long.
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        try {
            do {
                client.receive(packet);
            } while (!data.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
            return true;
        }
        catch (SocketTimeoutException e) {
            return false;
        }
    }

    @Test
    public void optionsIsCachedAndListsGetParameter() throws Exception {
        // A device count of 1 after two requests shows the second was answered from the proxy's
        // cache. Because the count is class-wide, the malformed OPTIONS in
        // errorsAnswerRtspStatuses must not reach the device either.
        for (int i = 0; i < 2; i++) {
            Reply options = rtsp("OPTIONS", base);
            assertEquals(200, options.status);
            assertTrue(options.headers.get("Public").contains("GET_PARAMETER"));
        }
        assertEquals(1, (int) deviceRequests.get("OPTIONS"));
    }

    @Test
    public void describeAnswersUnicastSdpAndProxyContentBase() throws Exception {
        Reply describe = rtsp("DESCRIBE", base);
        // Content-Base names the proxy URL, so the client resolves track URLs against the proxy
        // rather than the device.
        assertEquals(base, describe.headers.get("Content-Base"));
        assertTrue(describe.body, describe.body.contains("m=video 0 RTP/AVP 96\r\nc=IN IP4 0.0.0.0\r\n")
                && describe.body.contains("m=audio 0 RTP/AVP 0\r\nc=IN IP4 0.0.0.0\r\n") && !describe.body.contains("239."));
        DeviceConnection connection = context.getDeviceConnection(HostAndPort.fromParts("127.0.0.1", devicePort));
        assertEquals("239.168.0.42", connection.getMulticastHost("track2").get());
        assertEquals(Integer.valueOf(6881), connection.getMulticastPorts("track1").get().getSecond());
    }

    @Test
    public void setupAnswersUnicastAndRelaysTheMulticastGroup() throws Exception {
        try (DatagramSocket rtp = clientSocket(); DatagramSocket rtcp = clientSocket()) {
            Reply setup = setup(rtp, rtcp);
            assertEquals(200, setup.status);
            String session = setup.headers.get("Session");
            // The Session value must be a plain token of letters, digits and dashes, and must name
            // a session held in the shared context.
            assertTrue(session.matches("[0-9a-zA-Z-]+") && context.getClientSession(session).isPresent());
            // The reply keeps the client's ports and adds ttl=0 and server_port 6780-6781, the
            // same group ports that relayed() then sends to.
            assertEquals("RTP/AVP;unicast;ttl=0;client_port=" + rtp.getLocalPort() + "-" + rtcp.getLocalPort()
                    + ";server_port=6780-6781", setup.headers.get("Transport"));
            assertTrue(relayed(6780, rtp));
            assertTrue(relayed(6781, rtcp));
        }
    }

    @Test
    public void playRefreshesAndAnswersWithTheClientSession() throws Exception {
        try (DatagramSocket rtp = clientSocket(); DatagramSocket rtcp = clientSocket()) {
            String session = setup(rtp, rtcp).headers.get("Session");
            Reply play = rtsp("PLAY", base, "Session: " + session);
            assertEquals(200, play.status);
            assertEquals(session, play.headers.get("Session"));
            // PLAY must lead to a relay refresh for this session's group token.
            assertTrue(relayCalls.contains("refresh " + context.getClientSession(session).get().getRelayGroupToken().get()));
        }
        RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.OK).result();
        String device = "rtsp://127.0.0.1:" + devicePort + "/stream1m";
        response.setHeader("RTP-Info", "url=" + device + "/track1;seq=1;rtptime=2,url=" + device + "/track2;seq=3;rtptime=4");
        Transform.playResponse(base, response);
        assertEquals("url=" + base + "/track1;seq=1;rtptime=2,url=" + base + "/track2;seq=3;rtptime=4", response.getHeader("RTP-Info").get());
    }

    @Test
    public void describeAndSetupReachTheDevicePerPathAndTrackAndTakeASingleClientPort() throws Exception {
        try (DatagramSocket rtp = clientSocket(); DatagramSocket rtcp = clientSocket()) {
            setup(rtp, rtcp);
            // Counts are taken after the first setup; the steps below are measured against them
            // because other tests add to the same map.
            int describes = deviceRequests.get("DESCRIBE"), setups = deviceRequests.get("SETUP");
            // Another stream path of the same device is described by the device.
            assertEquals(200, rtsp("DESCRIBE", base.replace("stream1m", "stream2m")).status);
            assertEquals(describes + 1, (int) deviceRequests.get("DESCRIBE"));
            // The audio track is set up on the device; one client port means RTCP on the next.
            int port = rtp.getLocalPort();
            // A single client_port value comes back as port and port+1, e.g. 50000 gives
            // client_port=50000-50001, with server_port 6880-6881 for this track.
            Reply audio = rtsp("SETUP", base + "/track1", "Transport: RTP/AVP;unicast;client_port=" + port);
            assertEquals(setups + 1, (int) deviceRequests.get("SETUP"));
            assertTrue(audio.headers.get("Transport"), audio.headers.get("Transport")
                    .endsWith(";client_port=" + port + "-" + (port + 1) + ";server_port=6880-6881"));
        }
    }

    @Test
    public void getParameterRefreshesSessionAndRelayAndReachesTheDevice() throws Exception {
        try (DatagramSocket rtp = clientSocket(); DatagramSocket rtcp = clientSocket()) {
            String session = setup(rtp, rtcp).headers.get("Session");
            String token = context.getClientSession(session).get().getRelayGroupToken().get();
            // getOrDefault covers the case where this is the first GET_PARAMETER the device sees.
            int forwarded = deviceRequests.getOrDefault("GET_PARAMETER", 0);
            Reply keepAlive = rtsp("GET_PARAMETER", base, "Session: " + session);
            assertEquals(200, keepAlive.status);
            assertEquals(session, keepAlive.headers.get("Session"));
            assertTrue(relayCalls.contains("refresh " + token));
            // Besides refreshing the relay, the keep-alive is forwarded to the device exactly
            // once.
            assertEquals(forwarded + 1, (int) deviceRequests.get("GET_PARAMETER"));
        }
    }

    @Test
    public void teardownRemovesRelayAndSession() throws Exception {
        try (DatagramSocket rtp = clientSocket(); DatagramSocket rtcp = clientSocket()) {
            String session = setup(rtp, rtcp).headers.get("Session");
            String token = context.getClientSession(session).get().getRelayGroupToken().get();
            assertEquals(200, rtsp("TEARDOWN", base, "Session: " + session).status);
            assertTrue(relayCalls.contains("removeGroup " + token));
            assertFalse(context.getClientSession(session).isPresent());
            // Once the group is removed, the client's RTP socket no longer receives what is sent
            // to group port 6780.
            assertFalse(relayed(6780, rtp));
            // A second TEARDOWN of the now unknown session still answers 200, whereas a PLAY with
            // an unknown session gets 500.
            assertEquals(200, rtsp("TEARDOWN", base, "Session: " + session).status);
        }
    }

    @Test
    public void errorsAnswerRtspStatuses() throws Exception {
        for (String method : new String[] { "PAUSE", "RECORD", "ANNOUNCE", "SET_PARAMETER", "REDIRECT" }) {
            assertEquals(method, 405, rtsp(method, base).status);
        }
        // Without a CSeq header the request gets 456; the next request keeps CSeq but claims
        // RTSP/2.0 and gets 505.
        assertEquals(456, send("OPTIONS " + base + " RTSP/1.0\r\n").status);
        assertEquals(505, send("OPTIONS " + base + " RTSP/2.0\r\nCSeq: 1\r\n").status);
        // PLAY with a session the proxy never made.
        assertEquals(500, rtsp("PLAY", base, "Session: 12345678").status);
        // SETUP on a device (as "localhost") that no DESCRIBE went to.
        assertEquals(500, rtsp("SETUP", base.replace("/127.0.0.1:", "/localhost:") + "/track2",
                "Transport: RTP/AVP;unicast;client_port=40000-40001").status);
    }

    @Test
    public void unrefreshedClientSessionExpires() throws Exception {
        HostAndPort device = HostAndPort.fromParts("10.0.0.9", 554);
        // The session is still present 1.2 s after creation only because the refresh at 0.6 s
        // restarted its expiry; left unrefreshed after that, waitFor sees it dropped.
        ClientSession session = new ClientSession(HostAndPort.fromParts("127.0.0.1", 5000), 1, context);
        context.registerClientSessionIdForDevice(device, session.getSessionId());
        Thread.sleep(600);
        session.refresh();
        Thread.sleep(600);
        assertTrue(context.getClientSession(session.getSessionId()).isPresent());
        waitFor(() -> !context.getClientSession(session.getSessionId()).isPresent());
        // The session is dropped first, then its id from the device's set.
        waitFor(() -> context.getClientSessionIdsForDevice(device).isEmpty());
    }

    @Test
    public void deviceUpkeepKeepsAliveThenTearsDownAndRetriesSends() throws Exception {
        HostAndPort endpoint = HostAndPort.fromParts("127.0.0.1", devicePort);
        // A separate context built on the unrecorded relayClient, so its DeviceConnection and
        // schedule stay apart from the proxy's context; the device counts are still shared.
        ControllerContext upkeep = new ControllerContext(relayClient);
        DeviceConnection connection = upkeep.getDeviceConnection(endpoint);
        // While this client is registered, keep-alives go out and no TEARDOWN is sent; removing it
        // later is what triggers the TEARDOWN.
        upkeep.registerClientSessionIdForDevice(endpoint, "client-1");
        int keepAlives = deviceRequests.getOrDefault("GET_PARAMETER", 0);
        int teardowns = deviceRequests.getOrDefault("TEARDOWN", 0);
        // A device session timeout of 2 s: the health check runs every 1 s (90%, rounded down).
        connection.processSetupResponse(new RtspResponseBuilder(RtspResponseStatuses.OK).session("device-1;timeout=2").result());
        waitFor(() -> deviceRequests.getOrDefault("GET_PARAMETER", 0) > keepAlives);
        assertEquals(0, deviceRequests.getOrDefault("TEARDOWN", 0) - teardowns);
        // Removing the device's only client leads to a device TEARDOWN, after which the connection
        // drops its session id.
        upkeep.removeClientSession("client-1");
        waitFor(() -> deviceRequests.getOrDefault("TEARDOWN", 0) > teardowns);
        waitFor(() -> !connection.getSessionId().isPresent());
        // The device refuses PAUSE (405): three attempts, each followed by a reset, then failure.
        int pauses = deviceRequests.getOrDefault("PAUSE", 0);
        try {
            connection.sendRequest(new RtspRequest(RtspMethods.PAUSE, URI.create("rtsp://127.0.0.1:" + devicePort + "/stream1m")));
            fail("PAUSE refused");
        }
        catch (RtspClientException e) {
            assertTrue(e.getMessage().contains("after retries"));
        }
        // Taken as a difference because the PAUSE count is class-wide.
        assertEquals(3, deviceRequests.get("PAUSE") - pauses);
        // This context is not shared with the proxy, so the test stops the schedule that sent the
        // keep-alives and then closes the connection itself.
        connection.stopSchedulingExecutor();
        connection.disconnect();
    }
}
