// Stand-in for the multicast relay service that Stargate's ZeroMQRelayClient manages, which no
// registry serves: a small working replacement, only what Stargate asks of it.
package com.meldavik.standin;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jeromq.ZMQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds a ZeroMQ REP socket and answers the two-frame requests of ZeroMQRelayClient (operation
 * name, then {"params":...}) with {"return":...} or {"error":"..."}:
 * <ul>
 * <li>AddPipe {ip1, port1, ip2, port2, timeout (ms), token?}: joins the multicast group ip1:port1
 *     on the loopback interface and sends every datagram on to ip2:port2, under the given group
 *     token or a new one, which is returned. The group stops when not refreshed within timeout
 *     (0: never).</li>
 * <li>Refresh {token}: restarts the group's timeout; an unknown token is an error.</li>
 * <li>RemoveGroup {token}: stops the group's relays. ReInit: stops every group.</li>
 * </ul>
 * Usage: {@code RelayServiceStandIn [tcp://127.0.0.1:8042]}.
 */
public class RelayServiceStandIn implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(RelayServiceStandIn.class);

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final ScheduledExecutorService expiry = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("relay-expiry-%d").setDaemon(true).build());
    private final DatagramChannel sender;
    private final ZMQ.Context context = ZMQ.context(1);
    private final ZMQ.Socket socket;
    private final Thread server = new Thread(this::serve, "relay-service");
    private volatile boolean running = true;

    public static void main(String[] args) throws IOException {
        new RelayServiceStandIn(args.length > 0 ? args[0] : "tcp://127.0.0.1:8042").server.run();
    }

    public RelayServiceStandIn(String endpoint) throws IOException {
        sender = DatagramChannel.open(StandardProtocolFamily.INET);
        socket = context.socket(ZMQ.REP);
        // The receive timeout lets the serving loop notice close().
        socket.setReceiveTimeOut(200);
        socket.bind(endpoint);
        LOG.info("Relay service stand-in listening on {}", endpoint);
    }

    /**
     * Serves on a thread of its own until close().
     */
    public RelayServiceStandIn start() {
        server.start();
        return this;
    }

    private void serve() {
        while (running) {
            String operation = socket.recvStr(0);
            if (operation == null) {
                continue;
            }
            String body = socket.hasReceiveMore() ? socket.recvStr(0) : "{}";
            String reply = handle(operation, body);
            LOG.info("{} {} -> {}", operation, body, reply);
            socket.send(reply, 0);
        }
        socket.close();
        context.term();
    }

    String handle(String operation, String body) {
        Map<String, Object> reply;
        try {
            JsonNode params = mapper.readTree(body).path("params");
            String token = params.path("token").getTextValue();
            Object result = Boolean.TRUE;
            switch (operation) {
                case "AddPipe":
                    result = addPipe(params, token != null ? token : UUID.randomUUID().toString());
                    break;
                case "Refresh":
                    Group group = groups.get(String.valueOf(token));
                    if (group == null) {
                        throw new IllegalArgumentException("Unknown relay group token: " + token);
                    }
                    group.scheduleExpiry();
                    break;
                case "RemoveGroup":
                    result = removeGroup(String.valueOf(token));
                    break;
                case "ReInit":
                    groups.keySet().forEach(this::removeGroup);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation: " + operation);
            }
            reply = Collections.singletonMap("return", result);
        }
        catch (Exception e) {
            reply = Collections.singletonMap("error", String.valueOf(e.getMessage()));
        }
        try {
            return mapper.writeValueAsString(reply);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized String addPipe(JsonNode params, String token) throws IOException {
        Group group = groups.computeIfAbsent(token, Group::new);
        group.timeoutMillis = params.path("timeout").getLongValue();
        group.pipes.add(new Pipe(params.path("ip1").getTextValue(), params.path("port1").getIntValue(),
                new InetSocketAddress(params.path("ip2").getTextValue(), params.path("port2").getIntValue())));
        group.scheduleExpiry();
        return token;
    }

    private synchronized boolean removeGroup(String token) {
        Group group = groups.remove(token);
        if (group != null) {
            LOG.info("Stopping relay group {}", token);
            group.stop();
        }
        return group != null;
    }

    @Override
    public void close() {
        running = false;
        try {
            server.join(2000);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        groups.keySet().forEach(this::removeGroup);
        expiry.shutdownNow();
    }

    private final class Group {
        final String token;
        final List<Pipe> pipes = new ArrayList<>();
        long timeoutMillis;
        ScheduledFuture<?> expiryFuture;

        Group(String token) {
            this.token = token;
        }

        synchronized void scheduleExpiry() {
            if (expiryFuture != null) {
                expiryFuture.cancel(false);
            }
            if (timeoutMillis > 0) {
                expiryFuture = expiry.schedule(() -> removeGroup(token), timeoutMillis, TimeUnit.MILLISECONDS);
            }
        }

        synchronized void stop() {
            if (expiryFuture != null) {
                expiryFuture.cancel(false);
            }
            pipes.forEach(Pipe::close);
        }
    }

    /**
     * One relay: a channel joined to the group on loopback and a thread sending on what it receives.
     */
    private final class Pipe {
        final DatagramChannel channel;

        Pipe(String group, int port, InetSocketAddress destination) throws IOException {
            InetAddress groupAddress = InetAddress.getByName(group);
            // Several pipes may relay the same group and port, each receiving every datagram.
            channel = DatagramChannel.open(StandardProtocolFamily.INET)
                    .setOption(StandardSocketOptions.SO_REUSEADDR, true)
                    .bind(new InetSocketAddress(groupAddress, port));
            try {
                channel.join(groupAddress, NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            }
            catch (IOException | RuntimeException e) {
                channel.close();
                throw e;
            }
            LOG.info("Relaying {}:{} to {}", group, port, destination);
            Thread thread = new Thread(() -> {
                ByteBuffer buffer = ByteBuffer.allocate(65536);
                try {
                    while (true) {
                        buffer.clear();
                        channel.receive(buffer);
                        buffer.flip();
                        sender.send(buffer, destination);
                    }
                }
                catch (IOException e) {
                    if (channel.isOpen()) {
                        LOG.warn("Relay {}:{} to {} failed", group, port, destination, e);
                    }
                }
            }, "relay-" + group + ":" + port);
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            try {
                channel.close();
            }
            catch (IOException e) {
                LOG.warn("Closing relay channel failed", e);
            }
        }
    }
}
