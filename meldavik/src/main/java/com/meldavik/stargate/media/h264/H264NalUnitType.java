package com.meldavik.stargate.media.h264;

/**
 * The 32 values of the 5-bit nal_unit_type (ITU-T H.264 table 7-1), with the aggregation and
 * fragmentation types that RFC 6184 gives to 24..29. The ordinal is the value.
 */
public enum H264NalUnitType {
    Unspecified_0,
    CodedSliceNonIdr,
    CodedSliceDataPartitionA,
    CodedSliceDataPartitionB,
    CodedSliceDataPartitionC,
    CodedSliceIdr,
    SupplementalEnhancementInformation,
    SequenceParameterSet,
    PictureParameterSet,
    AccessUnitDelimiter,
    EndOfSequence,
    EndOfStream,
    FillerData,
    SequenceParameterSetExtension,
    PrefixNalUnit,
    SubsetSequenceParameterSet,
    Reserved_16,
    Reserved_17,
    Reserved_18,
    CodedSliceAuxiliary,
    CodedSliceExtension,
    CodedSliceExtensionDepthView,
    Reserved_22,
    Reserved_23,
    STAP_A,
    STAP_B,
    MTAP16,
    MTAP24,
    FU_A,
    FU_B,
    Unspecified_30,
    Unspecified_31;

    private static final H264NalUnitType[] VALUES = values();

    /**
     * @param ordinal a nal_unit_type, 0 to 31
     */
    public static H264NalUnitType fromOrdinal(int ordinal) {
        return VALUES[ordinal];
    }

    public int value() {
        return ordinal();
    }

    /**
     * @return true for IDR slices, which decode without any earlier picture
     */
    public boolean isIndependentlyPlayable() {
        return this == CodedSliceIdr;
    }
}
