package com.meldavik.stargate.media.packetizer;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.h264.H264MediaParser;
import com.meldavik.stargate.media.h264.H264NalUnitType;
import com.meldavik.stargate.media.mjpeg.MjpegConstants;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtp.RtpPayloadType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cuts frames, as the depacketizers of MediaDepacketizer push them, back into RTP packets.
 */
public final class MediaPacketizer {
    private static final Logger LOG = LoggerFactory.getLogger(MediaPacketizer.class);

    /**
     * Largest packet, RTP header included, that is sent.
     */
    public static final int MTU = 1400;
    private static final int RTP_HEADER_SIZE = 12;
    static final int MAX_PAYLOAD = MTU - RTP_HEADER_SIZE;

    private MediaPacketizer() {
    }

    /**
     * @return an H.264 packetizer (RFC 6184 single NAL units and FU-A) for H.264, a JPEG
     *     packetizer (RFC 2435) for MJPEG and JPEG, otherwise one that splits each frame across as
     *     many packets as it needs
     */
    public static GenericPacketizer getPacketizerFor(MediaType format) {
        if (format.is(MediaTypes.H264)) {
            return new H264Packetizer();
        }
        if (format.is(MediaTypes.MJPEG) || format.is(MediaType.JPEG)) {
            return new JpegPacketizer();
        }
        LOG.debug("Allocating a generic packetizer for {}", format);
        return new GenericPacketizer();
    }

    /**
     * Pushes one RTP packet per payload of a frame, all with the frame's timestamp and metadata,
     * the marker on the last one. The sequence number runs on from packet to packet; the SSRC is
     * random and the payload type dynamic (RtpPersistence can put back the original ones).
     */
    public static class GenericPacketizer extends AbstractTransform {
        private PlaybackRtpClock clock = new PlaybackRtpClock(90000);
        private final long ssrc = ThreadLocalRandom.current().nextLong(1L << 32);
        private int sequence = ThreadLocalRandom.current().nextInt(1 << 16);

        public void setClock(PlaybackRtpClock clock) {
            this.clock = Preconditions.checkNotNull(clock);
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            List<ByteBuf> payloads = payloads(buf.getBufferForRead().slice());
            if (payloads.isEmpty()) {
                return true;
            }
            long timestamp = clock.timestamp(buf);
            boolean ret = true;
            for (int i = 0; i < payloads.size(); i++) {
                RtpPacket pkt = RtpPacket.builder()
                    .payloadType(RtpPayloadType.DYNAMIC)
                    .ssrc(ssrc)
                    .sequenceNumber(sequence++)
                    .timestamp(timestamp)
                    .marker(i == payloads.size() - 1)
                    .payload(payloads.get(i))
                    .build();
                WrappedBuffer out = WrappedBuffer.wrap(RtpPacket.encode(pkt, MTU));
                out.copyMetadata(buf);
                ret &= pushBuffer(out);
            }
            return ret;
        }

        /**
         * Cuts the frame into payloads of at most MAX_PAYLOAD bytes.
         */
        List<ByteBuf> payloads(ByteBuf frame) {
            List<ByteBuf> payloads = new ArrayList<>();
            while (frame.isReadable()) {
                payloads.add(frame.readSlice(Math.min(MAX_PAYLOAD, frame.readableBytes())));
            }
            return payloads;
        }
    }

    /**
     * Sends each NAL unit of an Annex B frame as a single NAL unit packet, or, when it does not fit,
     * as FU-A fragments (RFC 6184 sections 5.6 and 5.8).
     */
    static class H264Packetizer extends GenericPacketizer {
        private static final int FU_HEADER_SIZE = 2;
        private static final int FU_START_BIT = 0x80;
        private static final int FU_END_BIT = 0x40;

        @Override
        List<ByteBuf> payloads(ByteBuf frame) {
            List<ByteBuf> payloads = new ArrayList<>();
            for (ByteBuf nal : H264MediaParser.nalUnits(frame)) {
                if (nal.readableBytes() <= MAX_PAYLOAD) {
                    payloads.add(nal);
                    continue;
                }
                byte header = nal.readByte();
                int indicator = (header & 0xe0) | H264NalUnitType.FU_A.value();
                boolean first = true;
                while (nal.isReadable()) {
                    ByteBuf part = nal.readSlice(Math.min(MAX_PAYLOAD - FU_HEADER_SIZE, nal.readableBytes()));
                    int fuHeader = (header & 0x1f) | (first ? FU_START_BIT : 0) | (nal.isReadable() ? 0 : FU_END_BIT);
                    payloads.add(Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(new byte[] {(byte) indicator, (byte) fuHeader}), part));
                    first = false;
                }
            }
            return payloads;
        }
    }

    /**
     * Sends a JFIF frame as RTP/JPEG (RFC 2435): every packet starts with the main JPEG header
     * (Q 255, the type from the frame's sampling), then a restart marker header when the frame has
     * a restart interval; the first packet carries the frame's quantization tables. The
     * entropy-coded data after SOS follows, cut so that each packet fits MTU.
     */
    static class JpegPacketizer extends GenericPacketizer {
        private static final int IN_BAND_TABLES_Q = 255;
        private static final int TABLE_SIZE = 64;

        @Override
        List<ByteBuf> payloads(ByteBuf frame) {
            TreeMap<Integer, ByteBuf> tables = new TreeMap<>();
            int precision = 0;
            int width = 0;
            int height = 0;
            int type = 0;
            int restartInterval = 0;
            int marker = 0;
            while (marker != MjpegConstants.SOS) {
                Preconditions.checkArgument(frame.readUnsignedByte() == 0xff, "Not a JPEG marker");
                marker = frame.readUnsignedByte();
                if (marker == MjpegConstants.SOI || marker == 0xff) {
                    continue;
                }
                ByteBuf segment = frame.readSlice(frame.readUnsignedShort() - 2);
                if (marker == MjpegConstants.DQT) {
                    while (segment.isReadable()) {
                        int precisionAndId = segment.readUnsignedByte();
                        int id = precisionAndId & 0x0f;
                        precision |= (precisionAndId >> 4) << id;
                        tables.put(id, segment.readSlice(TABLE_SIZE << (precisionAndId >> 4)));
                    }
                } else if (marker == MjpegConstants.SOF0) {
                    segment.skipBytes(1);
                    height = segment.readUnsignedShort();
                    width = segment.readUnsignedShort();
                    // the luma sampling: 2x1 is type 0 (4:2:2), 2x2 type 1 (4:2:0)
                    type = segment.getUnsignedByte(segment.readerIndex() + 2) == 0x21 ? 0 : 1;
                } else if (marker == MjpegConstants.DRI) {
                    restartInterval = segment.readUnsignedShort();
                }
            }
            int end = frame.writerIndex();
            if (frame.readableBytes() >= 2 && frame.getUnsignedShort(end - 2) == (0xff00 | MjpegConstants.EOI)) {
                end -= 2;
            }
            ByteBuf data = frame.slice(frame.readerIndex(), end - frame.readerIndex());

            ByteBuf tableHeader = Unpooled.buffer();
            tableHeader.writeByte(0).writeByte(precision).writeShort(0);
            tables.values().forEach(tableHeader::writeBytes);
            tableHeader.setShort(2, tableHeader.readableBytes() - 4);

            List<ByteBuf> payloads = new ArrayList<>();
            int offset = 0;
            while (data.isReadable()) {
                ByteBuf header = Unpooled.buffer();
                header.writeByte(0).writeMedium(offset)
                    .writeByte(type + (restartInterval == 0 ? 0 : MjpegConstants.RESTART_TYPE_RANGE.lowerEndpoint()))
                    .writeByte(IN_BAND_TABLES_Q).writeByte(width / 8).writeByte(height / 8);
                if (restartInterval != 0) {
                    // first and last bits set, count 0x3fff: packets are not cut at restart intervals
                    header.writeShort(restartInterval).writeShort(0xffff);
                }
                if (offset == 0) {
                    header.writeBytes(tableHeader);
                }
                ByteBuf part = data.readSlice(Math.min(MAX_PAYLOAD - header.readableBytes(), data.readableBytes()));
                payloads.add(Unpooled.wrappedBuffer(header, part));
                offset += part.readableBytes();
            }
            return payloads;
        }
    }
}
