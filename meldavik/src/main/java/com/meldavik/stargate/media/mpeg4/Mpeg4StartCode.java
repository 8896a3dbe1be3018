package com.meldavik.stargate.media.mpeg4;

/**
 * MPEG-4 Visual start code values, the byte after the 0,0,1 prefix (ISO/IEC 14496-2 table 6-3).
 * Several codes cover a range of values.
 */
public enum Mpeg4StartCode {
    VIDEO_OBJECT(0x00, 0x1f),
    VIDEO_OBJECT_LAYER(0x20, 0x2f),
    RESERVED(0x30, 0xaf),
    VISUAL_OBJECT_SEQUENCE(0xb0),
    VISUAL_OBJECT_SEQUENCE_END(0xb1),
    USER_DATA(0xb2),
    GROUP_OF_VOP(0xb3),
    VIDEO_SESSION_ERROR(0xb4),
    VISUAL_OBJECT(0xb5),
    VOP(0xb6),
    RESERVED_B7(0xb7, 0xb9),
    FBA_OBJECT(0xba),
    FBA_OBJECT_PLANE(0xbb),
    MESH_OBJECT(0xbc),
    MESH_OBJECT_PLANE(0xbd),
    STILL_TEXTURE_OBJECT(0xbe),
    TEXTURE_SPATIAL_LAYER(0xbf),
    TEXTURE_SNR_LAYER(0xc0),
    TEXTURE_TILE(0xc1),
    TEXTURE_SHAPE_LAYER(0xc2),
    STUFFING(0xc3),
    RESERVED_C4(0xc4, 0xc5),
    SYSTEM(0xc6, 0xff);

    private final int first;
    private final int last;

    Mpeg4StartCode(int value) {
        this(value, value);
    }

    Mpeg4StartCode(int first, int last) {
        this.first = first;
        this.last = last;
    }

    /**
     * @return the (first) value of this code
     */
    public int value() {
        return first;
    }

    /**
     * @param value the start code byte, 0 to 255
     * @throws IllegalArgumentException outside 0..255
     */
    public static Mpeg4StartCode fromOrdinal(int value) {
        for (Mpeg4StartCode code : values()) {
            if (value >= code.first && value <= code.last) {
                return code;
            }
        }
        throw new IllegalArgumentException("Not a start code value: " + value);
    }
}
