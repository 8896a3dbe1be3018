/*
 * Sends each pipeline buffer's readable bytes as one UDP datagram to a fixed target. The unicast
 * constructor opens a channel, optionally binds it to a local address, and connects it to the
 * target. The multicast constructor opens a channel in the group address's family, binds it to the
 * target port, and sets the outgoing interface and TTL. The third constructor wraps a channel the
 * caller has prepared. stop() disconnects and closes the channel, logging any failures.
 */
package com.meldavik.stargate.media.pipeline.transmission;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.util.NetworkUtils;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PortUnreachableException;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink implementation sending to a udp port
 * 
 */
public class UdpSink implements Sink {
    private static final Logger LOG = LoggerFactory.getLogger(UdpSink.class);

    private final DatagramChannel channel;
    private final SocketAddress target;

    public UdpSink(String host, int port) throws IOException {
        this(host, port, Optional.empty());
    }

    public UdpSink(String host, int port, Optional<String> localAddress) throws IOException {
        LOG.debug("Sink connecting to {} : {} [{}]", host, port, localAddress.orElse(null));
        // The rollback action is registered right after open(), so if setOption, bind or connect
        // throws before tx.end(), the channel is closed.
        try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            channel = DatagramChannel.open();
            tx.registerRollbackAction(Pipeline.CLOSABLE_CLOSE_ACTION, channel);
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            if (localAddress.isPresent()) {
                // Port 0 lets the system pick the local port; only the address is fixed.
                channel.bind(new InetSocketAddress(localAddress.get(), 0));
            }
            target = new InetSocketAddress(host, port);
            // Because the channel is connected, an ICMP port-unreachable reply can surface on a
            // later send as PortUnreachableException, which writeBuffer handles.
            channel.connect(target);
            tx.end();
        }
    }

    public UdpSink(String mcastAddress, int port, int ttl) throws IOException {
        this(mcastAddress, port, ttl, Optional.empty());
    }

    public UdpSink(String mcastAddress, int port, int ttl, Optional<String> localAddress)
        throws IOException {
        NetworkInterface nic = NetworkUtils.findMulticastInterface(mcastAddress);
        LOG.debug("Sink sending via {}: {} on {}", mcastAddress, port, nic);

        try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            // The protocol family follows how the group name resolves: an IPv4 address gives INET,
            // and anything else gives INET6.
            final ProtocolFamily proto =
                (InetAddress.getByName(mcastAddress) instanceof Inet4Address
                    ? StandardProtocolFamily.INET
                    : StandardProtocolFamily.INET6);
            channel = DatagramChannel.open(proto);
            tx.registerRollbackAction(Pipeline.CLOSABLE_CLOSE_ACTION, channel);
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);

            // The local port is the same as the destination port. Without a local address the bind
            // is to the wildcard address, for example wildcard:5004 for port 5004. SO_REUSEADDR is
            // set first so other sockets can share that port.
            InetSocketAddress addr = localAddress.map(l -> new InetSocketAddress(l, port))
                .orElseGet(() -> new InetSocketAddress(port));
            channel.bind(addr)
                .setOption(StandardSocketOptions.IP_MULTICAST_IF, nic)
                .setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl);

            tx.end();
        }
        target = new InetSocketAddress(mcastAddress, port);
    }

    /**
     * The channel is neither bound nor connected here. stop() still disconnects and closes it.
     */
    public UdpSink(DatagramChannel channel, String host, int port) {
        this.channel = Preconditions.checkNotNull(channel);
        target = new InetSocketAddress(Preconditions.checkNotNull(host), port);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        try {
            // An empty buffer is logged and skipped but still reported as handled, so the pipeline
            // continues.
            if (buf.getBufferForRead().readableBytes() < 1) {
                LOG.debug("Received empty buffer!");
            } else if (channel.send(buf.getBufferForRead().nioBuffer(), target) < 1) {
                LOG.warn("Failed to send data to {}", target);
            }
            return true;
        } catch (ClosedByInterruptException e) {
            LOG.debug("Sink is shutting down");
            return false;
        } catch (PortUnreachableException | ClosedChannelException e) {
            LOG.debug("Client seems to have disconnected.");
            throw new PipelineException(PipelineException.Severity.DEBUG, e, "Udp target is unreachable");
        } catch (IOException e) {
            LOG.warn("Caught an error trying to send buffer:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        // Disconnects, then closes, each through the suppressor; failures it collects are logged
        // at warn and not rethrown.
        Suppressor.start().doSuppressed(channel::disconnect).doSuppressed(channel::close)
            .suppress(LOG::warn);
    }

    public String getTarget() {
        // Returns the InetSocketAddress text form of the target, including host and port.
        return target.toString();
    }

}
