package com.meldavik.stargate.media.h264;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.util.KMPMatcher;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

/**
 * Reads the parameter sets of an H.264 Annex B byte stream to describe it in SDP (RFC 6184
 * section 8.1).
 */
public class H264MediaParser {
    /**
     * Finds the four-byte Annex B start code 0,0,0,1.
     */
    public static final KMPMatcher H264_NAL_MATCHER = new KMPMatcher(new byte[] {0, 0, 0, 1});
    private static final int PAYLOAD_TYPE = 96;

    private final Optional<ByteBuf> sps;
    private final Optional<ByteBuf> pps;

    /**
     * @param stream Annex B bytes from the buffer's position to its limit, holding an SPS and a PPS
     */
    public H264MediaParser(ByteBuffer stream) {
        List<ByteBuf> nals = nalUnits(Unpooled.wrappedBuffer(stream.duplicate()));
        sps = nals.stream().filter(n -> typeOf(n) == H264NalUnitType.SequenceParameterSet).findFirst();
        pps = nals.stream().filter(n -> typeOf(n) == H264NalUnitType.PictureParameterSet).findFirst();
    }

    /**
     * @return the fmtp value, e.g. "96 packetization-mode=1;profile-level-id=42C01E;sprop-parameter-sets=Z0LAHtkA..,aMuMsg=="
     * @throws IllegalStateException if the stream has no SPS or no PPS
     */
    public String getFmtp() {
        Preconditions.checkState(sps.isPresent() && pps.isPresent(), "Stream has no SPS/PPS");
        ByteBuf s = sps.get();
        Preconditions.checkState(s.readableBytes() >= 4, "SPS too short");
        return String.format("%d packetization-mode=1;profile-level-id=%02X%02X%02X;sprop-parameter-sets=%s,%s",
            PAYLOAD_TYPE, s.getUnsignedByte(s.readerIndex() + 1), s.getUnsignedByte(s.readerIndex() + 2),
            s.getUnsignedByte(s.readerIndex() + 3), base64(s), base64(pps.get()));
    }

    /**
     * Splits an Annex B stream at its start codes (three or four bytes) into views of its NAL
     * units, trailing zero bytes dropped. Bytes before the first start code are skipped.
     */
    public static List<ByteBuf> nalUnits(ByteBuf stream) {
        List<ByteBuf> nals = new ArrayList<>();
        int end = stream.writerIndex();
        int nalStart = -1;
        for (int i = stream.readerIndex(); i + 2 < end; i++) {
            if (stream.getByte(i) == 0 && stream.getByte(i + 1) == 0 && stream.getByte(i + 2) == 1) {
                if (nalStart >= 0) {
                    addNal(nals, stream, nalStart, i);
                }
                nalStart = i + 3;
                i += 2;
            }
        }
        if (nalStart >= 0) {
            addNal(nals, stream, nalStart, end);
        }
        return nals;
    }

    private static void addNal(List<ByteBuf> nals, ByteBuf stream, int from, int to) {
        while (to > from && stream.getByte(to - 1) == 0) {
            to--;
        }
        if (to > from) {
            nals.add(stream.slice(from, to - from));
        }
    }

    private static H264NalUnitType typeOf(ByteBuf nal) {
        return new NalUnitHeader(nal.getByte(nal.readerIndex())).nalUnitType();
    }

    private static String base64(ByteBuf nal) {
        byte[] bytes = new byte[nal.readableBytes()];
        nal.getBytes(nal.readerIndex(), bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
