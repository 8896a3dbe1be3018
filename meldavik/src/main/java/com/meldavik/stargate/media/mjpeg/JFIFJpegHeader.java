package com.meldavik.stargate.media.mjpeg;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

/**
 * The JPEG headers that an RFC 2435 payload leaves out (RFC 2435 appendix B): SOI, a JFIF APP0,
 * the quantization tables, a baseline frame header whose size and sampling follow from the width,
 * height and type, the standard Huffman tables (ITU-T T.81 annex K.3), a restart interval when
 * one is given and the scan header. The entropy-coded payload follows them.
 */
public class JFIFJpegHeader {
    private final List<ByteBuf> quantizationTables;
    private final int restartInterval;
    private final int width;
    private final int height;
    private final int type;

    /**
     * @param quantizationTables the luma table and (if present) the chroma table, each 64 bytes,
     *     or 128 bytes for 16-bit entries
     * @param restartInterval MCUs between restart markers, 0 for none
     * @param precision the RFC 2435 precision bits; the table sizes already tell them
     * @param type RFC 2435 type: 0 (4:2:2) or 1 (4:2:0), plus 64 with restart markers
     * @param q the RFC 2435 Q the tables came from
     */
    public JFIFJpegHeader(List<ByteBuf> quantizationTables, int restartInterval, int width, int height,
        int precision, int type, int q) {
        Preconditions.checkArgument(!quantizationTables.isEmpty(), "No quantization table");
        Preconditions.checkArgument(type % 64 <= 1, "Unsupported JPEG type %s", type);
        this.quantizationTables = quantizationTables;
        this.restartInterval = restartInterval;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public byte[] toBytes() {
        ByteBuf out = Unpooled.buffer(1024);
        marker(out, MjpegConstants.SOI);

        marker(out, MjpegConstants.APP0);
        out.writeShort(16).writeBytes(new byte[] {'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});

        for (int i = 0; i < quantizationTables.size(); i++) {
            ByteBuf table = quantizationTables.get(i);
            boolean sixteenBit = table.readableBytes() > 64;
            marker(out, MjpegConstants.DQT);
            out.writeShort(3 + table.readableBytes());
            out.writeByte((sixteenBit ? 0x10 : 0) | i);
            out.writeBytes(table, table.readerIndex(), table.readableBytes());
        }
        int chromaTable = Math.min(1, quantizationTables.size() - 1);

        marker(out, MjpegConstants.SOF0);
        out.writeShort(17).writeByte(8).writeShort(height).writeShort(width).writeByte(3);
        // luma is sampled 2x1 (type 0, 4:2:2) or 2x2 (type 1, 4:2:0) against the chroma components
        out.writeByte(0).writeByte(type % 64 == 0 ? 0x21 : 0x22).writeByte(0);
        out.writeByte(1).writeByte(0x11).writeByte(chromaTable);
        out.writeByte(2).writeByte(0x11).writeByte(chromaTable);

        huffman(out, 0x00, JPEGHuffmanTable.StdDCLuminance);
        huffman(out, 0x10, JPEGHuffmanTable.StdACLuminance);
        huffman(out, 0x01, JPEGHuffmanTable.StdDCChrominance);
        huffman(out, 0x11, JPEGHuffmanTable.StdACChrominance);

        if (restartInterval != 0) {
            marker(out, MjpegConstants.DRI);
            out.writeShort(4).writeShort(restartInterval);
        }

        marker(out, MjpegConstants.SOS);
        out.writeShort(12).writeByte(3);
        out.writeByte(0).writeByte(0x00);
        out.writeByte(1).writeByte(0x11);
        out.writeByte(2).writeByte(0x11);
        out.writeByte(0).writeByte(63).writeByte(0);

        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    private static void marker(ByteBuf out, int marker) {
        out.writeByte(0xff).writeByte(marker);
    }

    private static void huffman(ByteBuf out, int classAndId, JPEGHuffmanTable table) {
        short[] lengths = table.getLengths();
        short[] values = table.getValues();
        marker(out, MjpegConstants.DHT);
        out.writeShort(3 + lengths.length + values.length).writeByte(classAndId);
        for (short length : lengths) {
            out.writeByte(length);
        }
        for (short value : values) {
            out.writeByte(value);
        }
    }
}
