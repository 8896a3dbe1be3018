package com.meldavik.stargate.media.rtp;

/**
 * The two-bit version field of the RTP header (RFC 3550 section 5.1). Only V2 is in use today;
 * V0 was the vat audio tool's and V1 the first draft's.
 */
public enum RtpVersion {
    V0, V1, V2;

    public int value() {
        return ordinal();
    }

    /**
     * @throws IllegalArgumentException for 3, which no RTP version uses
     */
    public static RtpVersion fromValue(int value) {
        if (value < 0 || value >= values().length) {
            throw new IllegalArgumentException("Unknown RTP version " + value);
        }
        return values()[value];
    }
}
