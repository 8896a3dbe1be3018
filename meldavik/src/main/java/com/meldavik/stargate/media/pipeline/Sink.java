package com.meldavik.stargate.media.pipeline;

/**
 * A pipeline element that takes buffers.
 */
public interface Sink {

    /**
     * @return false when the buffer was not taken
     */
    boolean writeBuffer(WrappedBuffer buf);

    void stop();
}
