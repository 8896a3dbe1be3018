/*
 * An unchecked exception whose Severity is chosen by the code that throws it; log then reports it
 * to a given SLF4J logger at the matching level.
 */
package com.meldavik.stargate.media.pipeline;

import org.slf4j.Logger;

/**
 * Thrown by pipeline elements when a buffer cannot be passed on; carries the level it is logged at.
 */
public class PipelineException extends RuntimeException {

    /**
     * Ordered from least to most severe, one value per SLF4J logger level.
     */
    public enum Severity {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    private final Severity severity;

    public PipelineException(Severity severity, String msg) {
        super(msg);
        this.severity = severity;
    }

    public PipelineException(Severity severity, Throwable cause, String msg) {
        super(msg, cause);
        this.severity = severity;
    }

    public Severity getSeverity() {
        return severity;
    }

    /**
     * Passes this exception as the throwable argument, so the logger also prints its stack trace
     * and any cause.
     */
    public void log(Logger log) {
        switch (severity) {
            case TRACE: log.trace(getMessage(), this); break;
            case DEBUG: log.debug(getMessage(), this); break;
            case INFO: log.info(getMessage(), this); break;
            case WARN: log.warn(getMessage(), this); break;
            // Only ERROR reaches this branch, since every other value has its own case.
            default: log.error(getMessage(), this); break;
        }
    }
}
