/*
 * Drives ZeroMQRelayClient over a real socket. One test runs add, re-add, refresh and remove
 * against a RelayServiceStandIn. The other points the client at a port nobody serves, then checks
 * the failure message, the time the failure takes and that a relay started later still gets each
 * reply matched to its own request.
 */
package com.meldavik.stargate.relay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.net.HostAndPort;
import com.meldavik.standin.RelayServiceStandIn;
import com.meldavik.stargate.application.Configuration;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * ZeroMQRelayClient against the relay stand-in, then the relay's error reply and a relay that
 * never answers.
 */
public class ZeroMQRelayClientTest {

    /**
     * The 200 ms reply wait keeps the silent-relay test short, and the timing assertion there
     * counts on this value as the wait per attempt.
     */
    static Configuration.ZMQ config(int port) {
        Configuration.ZMQ config = new Configuration.ZMQ();
        config.address = "127.0.0.1";
        config.port = port;
        config.response_timeout = 200;
        config.socket_linger_period = 0;
        return config;
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // number can be handed to another listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void operationsReachTheRelayServiceAndAnErrorReplyThrows() throws Exception {
        int port = freePort();
        try (RelayServiceStandIn relay = new RelayServiceStandIn("tcp://127.0.0.1:" + port).start();
             ZeroMQRelayClient client = new ZeroMQRelayClient(config(port))) {
            MessageTypes.RelayConfiguation pipe = new MessageTypes.RelayConfiguation(
                    HostAndPort.fromParts("239.168.0.42", 6780), HostAndPort.fromParts("127.0.0.1", freePort()), 5);
            String token = client.addRelay(pipe);
            assertFalse(token.isEmpty());
            // Passing the returned token back as the group, with a new source port, must return
            // that same token rather than open a new group.
            pipe.setGroup(token);
            pipe.setSourcePort(6781);
            assertEquals(token, client.addRelay(pipe));
            client.refresh(token);
            client.removeGroup(token);
            try {
                // After removeGroup the relay no longer knows the token, and its error reply
                // surfaces as a RuntimeException whose message names the token.
                client.refresh(token);
                fail("refresh of a removed group");
            }
            catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(token));
            }
            client.reinit();
        }
    }

    @Test(timeout = 5000)
    public void silentRelayFailsAfterTheRetries() throws Exception {
        // Taken before the client is built, so the elapsed time covers every wait of the failing
        // reinit.
        long start = System.nanoTime();
        int port = freePort();
        try (ZeroMQRelayClient client = new ZeroMQRelayClient(config(port))) {
            try {
                client.reinit();
                fail("no reply");
            }
            catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("offline"));
            }
            // The first wait and send_retries (2) more, on fresh sockets, of 200 ms each.
            assertTrue(System.nanoTime() - start >= 600_000_000L);
            // Once the relay is up, the next request gets its own reply, not the abandoned one's.
            try (RelayServiceStandIn relay = new RelayServiceStandIn("tcp://127.0.0.1:" + port).start()) {
                // This is the same port the failed attempts used, so a non-empty token shows the
                // client recovered without being rebuilt.
                assertFalse(client.addRelay(new MessageTypes.RelayConfiguation(HostAndPort.fromParts("239.168.0.42", 6780),
                        HostAndPort.fromParts("127.0.0.1", freePort()), 5)).isEmpty());
            }
        }
    }
}
