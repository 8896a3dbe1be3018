package com.meldavik.stargate.media.pipeline;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract Source impl. Holds the optional output linkage and the flushing state.
 */
public class AbstractSource implements Source{
    private Optional<Sink> sinkLink = Optional.empty();
    private final AtomicBoolean flushing = new AtomicBoolean(false);

    @Override
    public void setLinkOut(Sink lnk) {
        sinkLink = Optional.of(lnk);
    }

    /**
     * Push a buffer to this Source's Link
     * @param buf the buffer to push
     * @return false on failure and otherwise true
     */
    protected boolean pushBuffer(WrappedBuffer buf) {
        // When flushing or unlinked, the buffer is dropped yet true is returned, so callers cannot
        // tell a drop from a delivered write.
        if (!flushing.get() && sinkLink.isPresent()) {
            Sink sink = sinkLink.get();
            // The frame is pushed before writeBuffer so downstream elements see it;
            // try-with-resources closes it once the write returns.
            try (PipelineDiagnosticFrame pdf = new PipelineDiagnosticFrame(this, sink)) {
                buf.pushDiagnosticFrame(pdf);
                return sink.writeBuffer(buf);
            }
        }
        return true;
    }

    @Override
    public void start() {
        //no op
    }

    @Override
    public void stop() {
        flushing.set(true);
    }

    @Override
    public void setFlushing(boolean flushing) {
        this.flushing.set(flushing);
    }
}
