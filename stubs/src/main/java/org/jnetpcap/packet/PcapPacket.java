// Replacement for jNetPcap 1.x (org.jnetpcap), which no registry serves: only what this project
// calls.
package org.jnetpcap.packet;

import org.jnetpcap.nio.JMemory;
import org.jnetpcap.protocol.tcpip.Udp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One captured packet. Decodes Ethernet (with one optional VLAN tag) or BSD loopback framing, then
 * IPv4, far enough to find a UDP header.
 */
public class PcapPacket {

    private static final int ETHERTYPE_IPV4 = 0x0800;
    private static final int ETHERTYPE_VLAN = 0x8100;
    private static final int AF_INET = 2;
    private static final int IPPROTO_UDP = 17;
    private static final int UDP_HEADER_LENGTH = 8;

    private int datalink;
    private byte[] data = new byte[0];

    public PcapPacket(JMemory.Type type) { }

    /**
     * Called by Pcap.nextEx with each packet read.
     */
    public void setCapture(int datalink, byte[] data) {
        this.datalink = datalink;
        this.data = data;
    }

    /**
     * Binds the header to this packet's UDP header.
     *
     * @return false if the packet is not IPv4 UDP over a supported link, or is a later fragment
     */
    public boolean hasHeader(Udp udp) {
        int ip = ipv4Offset();
        if (ip < 0 || data.length < ip + 20 || (data[ip] & 0xf0) != 0x40 || (data[ip + 9] & 0xff) != IPPROTO_UDP
                || (ByteBuffer.wrap(data).getShort(ip + 6) & 0x1fff) != 0) {
            return false;
        }
        int udpOffset = ip + (data[ip] & 0x0f) * 4;
        if (data.length < udpOffset + UDP_HEADER_LENGTH) {
            return false;
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        int udpLength = bb.getShort(udpOffset + 4) & 0xffff;
        int payloadEnd = Math.min(data.length, udpOffset + Math.max(udpLength, UDP_HEADER_LENGTH));
        udp.bind(bb.getShort(udpOffset + 2) & 0xffff,
                Arrays.copyOfRange(data, udpOffset + UDP_HEADER_LENGTH, payloadEnd));
        return true;
    }

    private int ipv4Offset() {
        switch (datalink) {
            case JRegistry.DLT_EN10MB: {
                if (data.length < 14) {
                    return -1;
                }
                int offset = 12;
                int etherType = ByteBuffer.wrap(data).getShort(offset) & 0xffff;
                if (etherType == ETHERTYPE_VLAN && data.length >= 18) {
                    offset += 4;
                    etherType = ByteBuffer.wrap(data).getShort(offset) & 0xffff;
                }
                return etherType == ETHERTYPE_IPV4 ? offset + 2 : -1;
            }
            case JRegistry.DLT_NULL:
            case JRegistry.DLT_LOOP: {
                if (data.length < 4) {
                    return -1;
                }
                // DLT_NULL holds the family in the capturing host's byte order, DLT_LOOP in
                // network order; AF_INET is 2 everywhere.
                int be = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt(0);
                int le = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                return be == AF_INET || le == AF_INET ? 4 : -1;
            }
            default:
                return -1;
        }
    }

}
