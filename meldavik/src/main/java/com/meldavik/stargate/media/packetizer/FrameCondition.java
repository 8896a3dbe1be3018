package com.meldavik.stargate.media.packetizer;

/**
 * Flags a depacketizer sets on the frames it pushes.
 */
public enum FrameCondition {
    /**
     * Part of the frame was lost, so it does not decode cleanly.
     */
    DAMAGED
}
