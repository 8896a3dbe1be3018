/*
 * Sends three bytes through the two transmit sinks and checks what reaches the other end. The UDP
 * sink is tried once to a unicast loopback port and once to a multicast group joined on the
 * loopback interface. The Netty sender writes into an in-memory channel. The receive helper waits
 * for a single datagram with a timeout, so a lost datagram fails the assertion instead of hanging
 * the test.
 */
package com.meldavik.stargate.media.pipeline.transmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.junit.Test;

/**
 * Needs multicast routed to loopback: ip route replace 224.0.0.0/4 dev lo
 */
public class SendersTest {
    private static final byte[] DATA = {1, 2, 3};

    /**
     * In non-blocking mode, receive returns null when nothing arrived within the 5 s select; the
     * buffer then stays empty and the result is an empty array.
     */
    private static byte[] receive(DatagramChannel rx) throws IOException {
        try (Selector sel = Selector.open()) {
            rx.configureBlocking(false).register(sel, SelectionKey.OP_READ);
            sel.select(5000);
            ByteBuffer bb = ByteBuffer.allocate(100);
            rx.receive(bb);
            bb.flip();
            byte[] b = new byte[bb.remaining()];
            bb.get(b);
            return b;
        }
    }

    @Test
    public void udpSinkUnicastAndMulticast() throws IOException {
        try (DatagramChannel rx = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            UdpSink sink = new UdpSink("127.0.0.1", ((InetSocketAddress) rx.getLocalAddress()).getPort());
            sink.writeBuffer(WrappedBuffer.wrap(DATA));
            sink.stop();
            assertArrayEquals(DATA, receive(rx));
        }
        String group = "239.168.0.42";
        try (DatagramChannel rx = DatagramChannel.open(StandardProtocolFamily.INET)) {
            // Bound to the wildcard address on an ephemeral port so that the group's datagrams
            // sent to that port are delivered here.
            rx.setOption(StandardSocketOptions.SO_REUSEADDR, true).bind(new InetSocketAddress(0));
            rx.join(InetAddress.getByName(group), NetworkInterface.getByName("lo"));
            UdpSink sink = new UdpSink(group, ((InetSocketAddress) rx.getLocalAddress()).getPort(), 0);
            sink.writeBuffer(WrappedBuffer.wrap(DATA));
            sink.stop();
            assertArrayEquals(DATA, receive(rx));
        }
    }

    @Test
    public void nettySenderWritesInterleavedFrames() {
        EmbeddedChannel channel = new EmbeddedChannel();
        NettySender sender = new NettySender(channel, 3);
        sender.writeBuffer(WrappedBuffer.wrap(DATA));
        ByteBuf frame = channel.readOutbound();
        // Each write becomes one interleaved frame: '$', the channel number 3 given to the sender,
        // the length 3 as two big-endian bytes, then the data.
        assertArrayEquals(new byte[] {'$', 3, 0, 3, 1, 2, 3}, ByteBufUtil.getBytes(frame));
        channel.close();
        // Once the channel is closed, a write fails with a PipelineException of DEBUG severity.
        PipelineException e = assertThrows(PipelineException.class, () -> sender.writeBuffer(WrappedBuffer.wrap(DATA)));
        assertEquals(PipelineException.Severity.DEBUG, e.getSeverity());
    }
}
