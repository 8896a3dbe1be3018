package com.meldavik.stargate.media.pipeline;

import com.meldavik.vms.util.MonotonicInstant;

/**
 * The passage of a buffer from one pipeline element to the next; closing it stamps the end.
 */
public class PipelineDiagnosticFrame implements AutoCloseable {
    private final Object current;
    private final Object next;
    private final MonotonicInstant start = MonotonicInstant.now();
    private MonotonicInstant end;

    public PipelineDiagnosticFrame(Object current, Object next) {
        this.current = current;
        this.next = next;
    }

    public Object getCurrent() {
        return current;
    }

    public Object getNext() {
        return next;
    }

    public MonotonicInstant getStart() {
        return start;
    }

    public MonotonicInstant getEnd() {
        return end == null ? MonotonicInstant.now() : end;
    }

    @Override
    public void close() {
        end = MonotonicInstant.now();
    }
}
