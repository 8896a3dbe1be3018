package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

/**
 * Gives depacketized output its timing. A depacketizer clocks the first packet of each frame and
 * applies the resulting instant to the buffer it pushes for that frame.
 */
public interface RtpClock {

    /**
     * @param pkt the decoded packet
     * @param wrapper the buffer the packet arrived in, with its metadata
     */
    ClockInstant clock(RtpPacket pkt, WrappedBuffer wrapper);

    /**
     * The timing of one frame, set on its output buffer.
     */
    interface ClockInstant {
        void apply(WrappedBuffer buf);
    }
}
