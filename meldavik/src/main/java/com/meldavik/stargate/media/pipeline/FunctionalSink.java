package com.meldavik.stargate.media.pipeline;

/**
 * Functional Sink, allowing sinks to be given as lambdas or method references.
 */
@FunctionalInterface
public interface FunctionalSink extends Sink {

    /*
     *  Add default noop impl for stop so we can still stop everything
     */
    @Override
    default void stop() {
    }

}
