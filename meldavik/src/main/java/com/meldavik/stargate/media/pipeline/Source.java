package com.meldavik.stargate.media.pipeline;

/**
 * A pipeline element that produces buffers and pushes them to the Sink it is linked to.
 */
public interface Source {

    void setLinkOut(Sink lnk);

    void start();

    void stop();

    void setFlushing(boolean flushing);
}
