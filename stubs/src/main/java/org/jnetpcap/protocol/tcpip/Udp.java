// Replacement for jNetPcap 1.x (org.jnetpcap), which no registry serves: only what this project
// calls.
package org.jnetpcap.protocol.tcpip;

/**
 * A UDP header, bound to a packet by PcapPacket.hasHeader.
 */
public class Udp {

    private int destination;
    private byte[] payload = new byte[0];

    /**
     * Called by PcapPacket.hasHeader.
     */
    public void bind(int destination, byte[] payload) {
        this.destination = destination;
        this.payload = payload;
    }

    public int destination() {
        return destination;
    }

    /**
     * The datagram's payload, as far as it was captured.
     */
    public byte[] getPayload() {
        return payload;
    }

}
