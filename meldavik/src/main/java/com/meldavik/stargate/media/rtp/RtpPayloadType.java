package com.meldavik.stargate.media.rtp;

/**
 * RTP payload type numbers: a few static ones of RFC 3551 and the first dynamic number, 96, that
 * an SDP rtpmap binds to an encoding.
 */
public enum RtpPayloadType {
    PCMU(0), PCMA(8), JPEG(26), DYNAMIC(96);

    private final int value;

    RtpPayloadType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
