package com.meldavik.stargate.media.h264;

/**
 * The one-byte H.264 NAL unit header: forbidden_zero_bit, nal_ref_idc (2 bits) and
 * nal_unit_type (5 bits).
 */
public final class NalUnitHeader {
    private final byte header;

    public NalUnitHeader(byte header) {
        this.header = header;
    }

    public H264NalUnitType nalUnitType() {
        return H264NalUnitType.fromOrdinal(header & 0x1f);
    }

    @Override
    public String toString() {
        return nalUnitType() + "(nri " + ((header >> 5) & 0x3) + ")";
    }
}
