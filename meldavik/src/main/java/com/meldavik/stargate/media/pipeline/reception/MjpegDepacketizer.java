/*
 * Rebuilds complete JPEG images from RTP JPEG payloads. On a frame's first fragment (offset 0 and
 * an empty stream) it writes a JFIF header built from the payload's type, Q value, size and
 * quantization tables, which are either carried in-band or computed from Q. Each packet's
 * remaining scan data is appended, and fragment offsets are tracked to flag gaps. The base class
 * decides when assemble runs; that hands the stream over and resets the expected offset.
 */
package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.meldavik.stargate.media.mjpeg.JFIFJpegHeader;
import com.meldavik.stargate.media.mjpeg.MjpegConstants;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Depacketizer for MJPEG over RTP.  This object parses the JPEG payload headers within
 * the RTP message, rebuilds a JFIF header for each frame and marks clean points and
 * damaged frames.
 */
class MjpegDepacketizer extends MediaDepacketizer.AbstractVideoDepacketizer {

    private static final Logger LOG = LoggerFactory.getLogger(MjpegDepacketizer.class);

    private ByteBuf frameStream = Unpooled.buffer();
    /**
     * Fragment offset the next packet should carry: the previous offset plus the bytes it
     * appended.
     */
    private long nextOffset = 0;

    MjpegDepacketizer(RtpClock clock, Predicate<RtpPacket> doesPacketBelongToNewFrame, Predicate<RtpPacket> doesPacketEndFrame) {
        super(clock, doesPacketBelongToNewFrame, doesPacketEndFrame);
    }

    @Override
    ByteBuf assemble() {
        ByteBuf ret = frameStream;
        frameStream = Unpooled.buffer();
        nextOffset = 0;
        return ret;
    }

    @Override
    void addRtpPacket(ByteBuf payload, int seq) {
        // The fixed header fields are read in order, and each read advances the payload, so after
        // this block and the optional extra headers only image data remains.
        short typeSpecific = payload.readUnsignedByte();        // field is only logged
        long offset = payload.readUnsignedMedium();
        int type = payload.readUnsignedByte();
        short q = payload.readUnsignedByte();
        // Width and height come in units of 8 pixels; a byte of 80 gives 640.
        int w = 8 * payload.readUnsignedByte();
        int h = 8 * payload.readUnsignedByte();

        int restartInterval = 0;
        int restartCount = 0;
        short precision = 0;

        LOG.trace("MJPEG dpkt T[{}/{}] O[{}], Q[{}], Res[{}x{}]", type, typeSpecific, offset, q, w, h);

        // Only restart-capable types carry the extra four-byte header. Its low 14 bits give the
        // restart count; only the interval reaches the JFIF header.
        if (MjpegConstants.RESTART_TYPE_RANGE.contains(type)) {
            // parse the restart headers
            restartInterval = payload.readUnsignedShort();
            int next = payload.readUnsignedShort();
            boolean field = (next & 0x8000) != 0;
            boolean last = (next & 0x4000) != 0;
            restartCount = (next & 0x3fff);
        }

        // The JFIF header is written only for the first fragment of a frame. If that fragment is
        // lost, the frame has no header, and the offset check below marks it damaged.
        if (offset == 0 && frameStream.readableBytes() == 0) {
            Preconditions.checkState(q != 0, "Q = 0 is reserved");
            List<ByteBuf> quantizationTables;

            // Q of 128 or more means the tables travel in the payload, after a zero byte, a
            // precision byte and a two-byte length.
            if (q >= 128) {
                payload.readUnsignedByte(); // MBZ
                precision = payload.readUnsignedByte();
                int length = payload.readUnsignedShort();
                LOG.trace("MJPEG qt: p[{}], len[{}]", precision, length);
                // Precision 0 means 64-byte tables; any other value makes every table 128 bytes.
                // For example, length 128 at precision 0 yields two tables.
                int tableSize = (precision == 0 ? 64 : 128);
                // must be a multiple of tablesize
                Preconditions.checkArgument((length % tableSize) == 0, "Incorrect table size", length, precision);
                quantizationTables = new ArrayList<>();
                for (int i = 0; i < length; i += tableSize) {
                    quantizationTables.add(payload.readSlice(tableSize));
                }
                // A length of 0 yields no tables, so such a frame is not marked a clean point.
                if (quantizationTables.size() > 0) {
                    this.setCleanPoint(true);
                } else {
                    this.setCleanPoint(false);
                }
            } else {
                // Q values from 1 to 100 select standard tables scaled by makeQuantizationTables.
                Preconditions.checkArgument(q <= 100, "100 <= Q < 128 reserved values");
                quantizationTables = makeQuantizationTables(q);
                this.setCleanPoint(true);
            }

            frameStream.writeBytes(new JFIFJpegHeader(quantizationTables, restartInterval, w, h, precision, type, q).toBytes());
        }

        // Offsets count only image data, because the table header was already consumed. For
        // example, a first packet with 1000 data bytes makes 1000 the expected next offset; any
        // other value damages the frame.
        if (nextOffset != offset) {
            this.setIsDamaged(true);
        }
        nextOffset = offset + payload.readableBytes();
        frameStream.writeBytes(payload);
    }

    /**
     * Builds luma and chroma tables by scaling the base tables. For Q below 50 the scale is
     * 5000/Q, otherwise 200 minus 2Q. For example, Q 75 gives 50, so a base entry of 16 becomes
     * (16*50+50)/100 = 8. Each entry is clamped to 1..255.
     */
    private static List<ByteBuf> makeQuantizationTables(int q) {
        int factor = minmax(q, 1, 99);

        q = q < 50 ? 5000 / factor : 200 - factor * 2;

        int tableSize = 64;
        ByteBuf lqt = Unpooled.buffer(tableSize);
        ByteBuf cqt = Unpooled.buffer(tableSize);

        for (int i = 0; i < tableSize; i++) {
            lqt.writeByte(minmax((MjpegConstants.Quantizer.luma[i] * q + 50) / 100, 1, (1 << Byte.SIZE) - 1));
            cqt.writeByte(minmax((MjpegConstants.Quantizer.chroma[i] * q + 50) / 100, 1, (1 << Byte.SIZE) - 1));
        }

        return ImmutableList.of(lqt, cqt);
    }

    /**
     * Clamps value into the inclusive range from min to max.
     */
    private static int minmax(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
