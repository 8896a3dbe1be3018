package com.meldavik.stargate.media.pipeline;

/**
 * A pipeline element in the middle of a chain: a Sink for its input and a Source of its output.
 */
public interface Transform extends Source, Sink {

    @Override
    void stop();
}
