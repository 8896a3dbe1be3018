/*
 * Holds the three parts of one rtpmap entry as an immutable value, for example payload type 96,
 * encoding H264 and clock rate 90000. Only the encoding is checked, for null; the two numbers are
 * stored as given.
 */
package com.meldavik.stargate.media.rtsp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * An SDP rtpmap attribute (RFC 4566 section 6): the payload type bound to an encoding name and
 * clock rate, e.g. "96 H264/90000".
 */
public final class SdpRtpMap {
    private final int payloadType;
    private final String encoding;
    private final int clockRate;

    public SdpRtpMap(int payloadType, String encoding, int clockRate) {
        this.payloadType = payloadType;
        this.encoding = Preconditions.checkNotNull(encoding);
        this.clockRate = clockRate;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getClockRate() {
        return clockRate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("payloadType", payloadType)
            .add("encoding", encoding)
            .add("clockRate", clockRate)
            .toString();
    }
}
