/*
 * Starts an RtspServer once for the class on a free loopback port, with an AbstractRtspHandler
 * that overrides four methods, and talks to it over plain sockets, checking the status lines and
 * headers that come back. DESCRIBE answers 200 with the method and the client address as headers,
 * TEARDOWN throws, an X-Early header gets a 403 before any method handler runs, and the thrown
 * IllegalStateException is mapped to SessionNotFoundException. Each exchange opens its own
 * connection; stop() shuts the server down and checks that the handler's pool thread ends.
 */
package com.meldavik.stargate.media.rtsp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RtspServer and RtspServerHandler, spoken to over a plain socket.
 */
public class RtspServerHandlerTest {

    private static RtspServer server;
    /**
     * Chosen in start() and used by every exchange.
     */
    private static int port;
    /** A thread of the server's response pool, where the handler runs. */
    private static volatile Thread responseThread;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 asks the system for a free loopback port; the socket is closed at once so
        // the server can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setPort(port);
        config.setInterfaceAddress(InetAddress.getLoopbackAddress());
        server = new RtspServer(config, new AbstractRtspHandler() {
            @Override
            public RtspResponse handleDescribe(RtspRequest req) throws Exception {
                // Set on the first DESCRIBE; if none reaches the handler it stays null and stop()
                // skips its check.
                responseThread = Thread.currentThread();
                RtspResponse res = new RtspResponseBuilder(RtspResponseStatuses.OK).result();
                res.setHeader("X-Method", req.methodAsString());
                // The server hands the connection's addresses to the handler.
                res.setHeader("X-Remote", req.getAttribute(ServerRequestAttrs.REMOTE_ADDRESS, InetSocketAddress.class)
                        .get().getAddress().getHostAddress());
                return res;
            }

            @Override
            public RtspResponse handleTeardown(RtspRequest req) {
                // filterThrownException below turns this into SessionNotFoundException, which
                // dispatchesByMethod expects as 454.
                throw new IllegalStateException("no such session");
            }

            @Override
            public Optional<RtspResponse> beforeHandle(RtspRequest req) {
                // A present answer goes out as is and the method handler is not called; empty lets
                // dispatch go on.
                return req.getHeader("X-Early").isPresent()
                        ? Optional.of(new RtspResponseBuilder(RtspResponseStatuses.FORBIDDEN).result())
                        : Optional.empty();
            }

            @Override
            public Exception filterThrownException(RtspRequest req, Exception ex) {
                // Other exceptions go on unchanged.
                return ex instanceof IllegalStateException ? new SessionNotFoundException() : ex;
            }
        });
        server.start();
    }

    /** Shutdown stops the response pool too: its idle threads would otherwise live on for 60 s. */
    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
        if (responseThread != null) {
            // Waits at most 10 s for the pool thread to end before asserting it has.
            responseThread.join(10000);
            assertFalse(responseThread.isAlive());
        }
    }

    /** Sends one request and returns the response's status line and headers, one per line. */
    private static String exchange(String request) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A 5 s read timeout fails the test rather than hanging it if no answer comes.
            s.setSoTimeout(5000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder();
            // Stops at the blank line that ends the headers, or at end of stream; readLine drops
            // the CRLF, so each kept line ends in a bare newline and any body is left unread.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    @Test
    public void dispatchesByMethod() throws Exception {
        String describe = exchange("DESCRIBE rtsp://127.0.0.1/a RTSP/1.0\r\nCSeq: 3\r\n\r\n");
        assertTrue(describe, describe.startsWith("RTSP/1.0 200 OK\n"));
        // The server copies the request's CSeq 3 into the response.
        assertTrue(describe, describe.contains("X-Method: DESCRIBE\n") && describe.contains("CSeq: 3\n"));
        assertTrue(describe, describe.contains("X-Remote: 127.0.0.1\n"));
        // beforeHandle answers before the method handler runs
        assertTrue(exchange("DESCRIBE rtsp://127.0.0.1/a RTSP/1.0\r\nCSeq: 4\r\nX-Early: 1\r\n\r\n")
                .startsWith("RTSP/1.0 403 "));
        // filterThrownException replaces the handler's failure (else 500)
        assertTrue(exchange("TEARDOWN rtsp://127.0.0.1/a RTSP/1.0\r\nCSeq: 5\r\n\r\n").startsWith("RTSP/1.0 454 "));
    }

    @Test
    public void errorStatuses() throws Exception {
        // A request without CSeq gets 456.
        assertTrue(exchange("DESCRIBE rtsp://127.0.0.1/a RTSP/1.0\r\n\r\n").startsWith("RTSP/1.0 456 "));
        // RTSP/2.0 gets 505, still answered in RTSP/1.0 and still with the request's CSeq.
        String version = exchange("DESCRIBE rtsp://127.0.0.1/a RTSP/2.0\r\nCSeq: 6\r\n\r\n");
        assertTrue(version, version.startsWith("RTSP/1.0 505 ") && version.contains("CSeq: 6\n"));
        // An unknown method gets 405.
        assertTrue(exchange("FOO rtsp://127.0.0.1/a RTSP/1.0\r\nCSeq: 7\r\n\r\n").startsWith("RTSP/1.0 405 "));
        // AbstractRtspHandler refuses PAUSE with Stargate's MethodNotAllowedException
        assertTrue(exchange("PAUSE rtsp://127.0.0.1/a RTSP/1.0\r\nCSeq: 8\r\n\r\n").startsWith("RTSP/1.0 405 "));
    }

}
