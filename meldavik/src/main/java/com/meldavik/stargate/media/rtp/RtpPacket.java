/*
 * Holds one RTP packet as an immutable value made through its Builder, with decode reading a
 * packet from a Netty buffer and encode writing one into a new buffer. The Builder masks or checks
 * each field to its header width, so encode writes the fields without further range checks. Decode
 * takes the payload and extension as slices of the source buffer, so the packet shares those bytes
 * with it rather than holding its own copy.
 */
package com.meldavik.stargate.media.rtp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

/**
 * An RTP packet (RFC 3550 section 5.1): the fixed header, the CSRC list, the optional header
 * extension and the payload. Decoding reads the bytes without moving the source's reader index;
 * the payload is a view on the source buffer.
 */
public final class RtpPacket {
    /**
     * One byte of version and flags, one of marker and payload type, two of sequence number, four
     * of timestamp and four of SSRC: 1 + 1 + 2 + 4 + 4 = 12.
     */
    private static final int FIXED_HEADER_SIZE = 12;
    /**
     * The CSRC count is a four-bit header field, so 15 is the most it can express.
     */
    private static final int MAX_CSRC_COUNT = 15;

    private final RtpVersion version;
    private final int padding;
    private final boolean marker;
    private final int payloadType;
    private final int sequenceNumber;
    private final long timestamp;
    private final long ssrc;
    private final List<Long> csrcs;
    private final int extensionProfile;
    private final ByteBuf extension;
    private final ByteBuf payload;

    private RtpPacket(Builder b) {
        this.version = b.version;
        this.padding = b.padding;
        this.marker = b.marker;
        this.payloadType = b.payloadType;
        this.sequenceNumber = b.sequenceNumber;
        this.timestamp = b.timestamp;
        this.ssrc = b.ssrc;
        // The built list is immutable, so csrcs() can return it directly.
        this.csrcs = b.csrcs.build();
        this.extensionProfile = b.extensionProfile;
        this.extension = b.extension;
        this.payload = b.payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Decodes the packet held in the readable bytes of buf.
     *
     * @throws IllegalArgumentException if the bytes are too short for the header they announce
     */
    public static RtpPacket decode(ByteBuf buf) {
        int base = buf.readerIndex();
        int end = buf.writerIndex();
        // Only absolute get calls follow, so the source's reader index is never moved.
        Preconditions.checkArgument(end - base >= FIXED_HEADER_SIZE, "RTP packet too short: %s", end - base);
        int b0 = buf.getUnsignedByte(base);
        int b1 = buf.getUnsignedByte(base + 1);
        // The top two bits of b0 give the version, and fromValue throws for 3. The high bit of b1
        // is the marker and the low seven bits are the payload type; for example, b1 = 0xE0 gives
        // marker true and payload type 96.
        Builder builder = builder()
            .version(RtpVersion.fromValue(b0 >> 6))
            .marker((b1 & 0x80) != 0)
            .payloadType(b1 & 0x7f)
            .sequenceNumber(buf.getUnsignedShort(base + 2))
            .timestamp(buf.getUnsignedInt(base + 4))
            .ssrc(buf.getUnsignedInt(base + 8));
        int offset = base + FIXED_HEADER_SIZE;
        // The low four bits of b0 count the CSRCs, at four bytes each, and each one is
        // bounds-checked before it is read.
        for (int i = 0; i < (b0 & 0x0f); i++, offset += 4) {
            Preconditions.checkArgument(offset + 4 <= end, "RTP CSRC list truncated");
            builder.csrc(buf.getUnsignedInt(offset));
        }
        // The extension header is a two-byte profile and a two-byte length in 32-bit words. For
        // example, with b0 = 0x90 and no CSRCs, the extension header sits at 12; a length field of
        // 1 gives data slice(16, 4), and the payload starts at 20.
        if ((b0 & 0x10) != 0) {
            Preconditions.checkArgument(offset + 4 <= end, "RTP header extension truncated");
            int length = buf.getUnsignedShort(offset + 2) * 4;
            Preconditions.checkArgument(offset + 4 + length <= end, "RTP header extension truncated");
            builder.extension(buf.getUnsignedShort(offset), buf.slice(offset + 4, length));
            offset += 4 + length;
        }
        if ((b0 & 0x20) != 0) {
            // the last byte counts the padding bytes, itself included
            int padding = buf.getUnsignedByte(end - 1);
            // A count of zero is rejected, and the count must not reach back into the header or
            // extension. For example, a 100-byte packet whose last byte is 4 ends its payload at
            // 96.
            Preconditions.checkArgument(padding > 0 && offset + padding <= end, "Bad RTP padding %s", padding);
            builder.padding(padding);
            end -= padding;
        }
        // The payload runs from the end of the header and extension to the start of any padding,
        // and it may be empty.
        return builder.payload(buf.slice(offset, end - offset)).build();
    }

    /**
     * Encodes the packet into a new buffer.
     *
     * @param size the initial capacity of the buffer, which grows if the packet needs more
     */
    public static ByteBuf encode(RtpPacket pkt, int size) {
        // The capacity is only a starting size; the buffer grows as the writes need.
        ByteBuf out = Unpooled.buffer(size);
        // The version goes in the top two bits, then the padding and extension flags, then the
        // CSRC count in the low four bits; the Builder's limit of 15 keeps the count within its
        // field.
        out.writeByte((pkt.version.value() << 6) | (pkt.padding > 0 ? 0x20 : 0)
            | (pkt.extension != null ? 0x10 : 0) | pkt.csrcs.size());
        out.writeByte((pkt.marker ? 0x80 : 0) | pkt.payloadType);
        out.writeShort(pkt.sequenceNumber);
        out.writeInt((int) pkt.timestamp);
        out.writeInt((int) pkt.ssrc);
        // intValue keeps the low 32 bits, so an unsigned value above Integer.MAX_VALUE is written
        // with the same bytes.
        pkt.csrcs.forEach(csrc -> out.writeInt(csrc.intValue()));
        if (pkt.extension != null) {
            out.writeShort(pkt.extensionProfile);
            // The length is written in 32-bit words; the Builder's multiple-of-4 check keeps this
            // division exact.
            out.writeShort(pkt.extension.readableBytes() / 4);
            // The indexed writeBytes leaves the extension's own reader index untouched, so the
            // packet can be encoded more than once.
            out.writeBytes(pkt.extension, pkt.extension.readerIndex(), pkt.extension.readableBytes());
        }
        out.writeBytes(pkt.payload, pkt.payload.readerIndex(), pkt.payload.readableBytes());
        if (pkt.padding > 0) {
            // The padding is zeros ending in the count byte; for example, padding 4 writes 00 00
            // 00 04.
            out.writeZero(pkt.padding - 1);
            out.writeByte(pkt.padding);
        }
        return out;
    }

    public RtpVersion version() {
        return version;
    }

    /**
     * @return the number of padding bytes, 0 when the padding bit is clear
     */
    public int padding() {
        return padding;
    }

    public boolean hasMarker() {
        return marker;
    }

    public int payloadType() {
        return payloadType;
    }

    public int sequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @return the 32-bit timestamp, unsigned
     */
    public long timestamp() {
        return timestamp;
    }

    public long ssrc() {
        return ssrc;
    }

    public List<Long> csrcs() {
        return csrcs;
    }

    public boolean hasExtension() {
        return extension != null;
    }

    public int extensionProfile() {
        return extensionProfile;
    }

    /**
     * @return a fresh view of the extension data (a multiple of 4 bytes), or null without one
     */
    public ByteBuf extension() {
        return extension == null ? null : extension.slice();
    }

    /**
     * @return a fresh view of the payload; reading it does not change the packet
     */
    public ByteBuf data() {
        return payload.slice();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("pt", payloadType)
            .add("seq", sequenceNumber)
            .add("ts", timestamp)
            .add("ssrc", ssrc)
            .add("marker", marker)
            .add("payload", payload.readableBytes())
            .toString();
    }

    public static final class Builder {
        /**
         * A packet built with no further settings is version 2 with no extension and an empty
         * payload.
         */
        private RtpVersion version = RtpVersion.V2;
        private int padding;
        private boolean marker;
        private int payloadType;
        private int sequenceNumber;
        private long timestamp;
        private long ssrc;
        private final ImmutableList.Builder<Long> csrcs = ImmutableList.builder();
        /**
         * Counted separately, because the CSRC list being built cannot report its size.
         */
        private int csrcCount;
        private int extensionProfile;
        private ByteBuf extension;
        private ByteBuf payload = Unpooled.EMPTY_BUFFER;

        private Builder() {
        }

        public Builder version(RtpVersion version) {
            this.version = Preconditions.checkNotNull(version);
            return this;
        }

        /**
         * @param padding number of padding bytes (1 to 255) to append, 0 for none
         */
        public Builder padding(int padding) {
            // The count is stored in a single trailing byte, so 255 is the largest value; 0 means
            // no padding.
            Preconditions.checkArgument(padding >= 0 && padding < 256, "padding %s", padding);
            this.padding = padding;
            return this;
        }

        public Builder marker(boolean marker) {
            this.marker = marker;
            return this;
        }

        public Builder payloadType(RtpPayloadType payloadType) {
            return payloadType(payloadType.value());
        }

        public Builder payloadType(int payloadType) {
            Preconditions.checkArgument(payloadType >= 0 && payloadType < 128, "payload type %s", payloadType);
            this.payloadType = payloadType;
            return this;
        }

        public Builder sequenceNumber(int sequenceNumber) {
            // The value wraps to 16 bits: 65536 becomes 0, and -1 becomes 65535.
            this.sequenceNumber = sequenceNumber & 0xffff;
            return this;
        }

        public Builder timestamp(long timestamp) {
            // Keeps the low 32 bits as an unsigned value; for example, -1 becomes 4294967295.
            this.timestamp = timestamp & 0xffffffffL;
            return this;
        }

        public Builder ssrc(long ssrc) {
            this.ssrc = ssrc & 0xffffffffL;
            return this;
        }

        public Builder csrc(long csrc) {
            // The sixteenth call throws IllegalStateException.
            Preconditions.checkState(++csrcCount <= MAX_CSRC_COUNT, "at most 15 CSRCs");
            csrcs.add(csrc & 0xffffffffL);
            return this;
        }

        /**
         * @param data the extension data, a multiple of 4 bytes long
         */
        public Builder extension(int profile, ByteBuf data) {
            // Encode writes the length as bytes divided by 4, so other lengths are refused; of the
            // profile it writes only the low 16 bits.
            Preconditions.checkArgument(data.readableBytes() % 4 == 0, "extension length not a multiple of 4");
            this.extensionProfile = profile;
            this.extension = data;
            return this;
        }

        public Builder payload(ByteBuf payload) {
            this.payload = Preconditions.checkNotNull(payload);
            return this;
        }

        public RtpPacket build() {
            return new RtpPacket(this);
        }
    }
}
