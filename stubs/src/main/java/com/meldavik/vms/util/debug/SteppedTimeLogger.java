// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.debug;

import com.meldavik.vms.util.MonotonicInstant;

import org.slf4j.Logger;

/**
 * Times a try-with-resources block and logs the formatted message (String.format) with the time
 * taken, at warn level, when the block took longer than the threshold.
 */
public class SteppedTimeLogger implements AutoCloseable {
    private final Logger log;
    private final long thresholdMillis;
    private final String format;
    private final Object[] args;
    private final MonotonicInstant start = MonotonicInstant.now();

    public SteppedTimeLogger(Logger log, long thresholdMillis, String format, Object... args) {
        this.log = log;
        this.thresholdMillis = thresholdMillis;
        this.format = format;
        this.args = args;
    }

    @Override
    public void close() {
        long elapsed = MonotonicInstant.now().since(start).getMillis();
        if (elapsed > thresholdMillis) {
            log.warn("{} took {} ms", String.format(format, args), elapsed);
        }
    }
}
