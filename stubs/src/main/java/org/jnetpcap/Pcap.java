// Replacement for jNetPcap 1.x (org.jnetpcap), which no registry serves: only what this project
// calls. Reads classic pcap capture files in pure Java, no libpcap.
package org.jnetpcap;

import org.jnetpcap.packet.PcapPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An open capture file. Both byte orders and both timestamp resolutions of the classic pcap format
 * are read; pcapng is not.
 */
public class Pcap {

    /** A packet was read. */
    public static final int NEXT_EX_OK = 1;
    /** A read or format error. */
    public static final int NEXT_EX_NOT_OK = -1;
    /** No more packets in the file. */
    public static final int NEXT_EX_EOF = -2;

    private static final int MAGIC_MICROS = 0xa1b2c3d4;
    private static final int MAGIC_NANOS = 0xa1b23c4d;
    private static final int GLOBAL_HEADER_LENGTH = 24;
    private static final int RECORD_HEADER_LENGTH = 16;

    private final DataInputStream in;
    private final ByteOrder order;
    private final int datalink;

    private Pcap(DataInputStream in, ByteOrder order, int datalink) {
        this.in = in;
        this.order = order;
        this.datalink = datalink;
    }

    /**
     * @return the open capture, or null with the reason appended to errbuf
     */
    public static Pcap openOffline(String fname, StringBuilder errbuf) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(fname)));
            byte[] header = new byte[GLOBAL_HEADER_LENGTH];
            in.readFully(header);
            ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
            int magic = bb.getInt(0);
            if (magic != MAGIC_MICROS && magic != MAGIC_NANOS) {
                bb.order(ByteOrder.LITTLE_ENDIAN);
                magic = bb.getInt(0);
                if (magic != MAGIC_MICROS && magic != MAGIC_NANOS) {
                    throw new IOException(fname + ": not a pcap capture file");
                }
            }
            return new Pcap(in, bb.order(), bb.getInt(20));
        } catch (IOException ex) {
            errbuf.append(ex.getMessage());
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
            return null;
        }
    }

    /**
     * The link-layer header type (DLT_*) of the capture.
     */
    public int datalink() {
        return datalink;
    }

    /**
     * Reads the next packet into the given one.
     */
    public int nextEx(PcapPacket packet) {
        try {
            byte[] recordHeader = new byte[RECORD_HEADER_LENGTH];
            int first = in.read();
            if (first == -1) {
                return NEXT_EX_EOF;
            }
            recordHeader[0] = (byte) first;
            in.readFully(recordHeader, 1, RECORD_HEADER_LENGTH - 1);
            int capturedLength = ByteBuffer.wrap(recordHeader).order(order).getInt(8);
            byte[] data = new byte[capturedLength];
            in.readFully(data);
            packet.setCapture(datalink, data);
            return NEXT_EX_OK;
        } catch (IOException ex) {
            // includes EOFException: a record cut short
            return NEXT_EX_NOT_OK;
        }
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ignored) {
            // closing a file read to its end
        }
    }

}
