// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.debug;

import java.util.concurrent.TimeUnit;

/**
 * Readable text for durations and bitrates, in the largest unit that keeps the number at least 1.
 */
public final class AutoScale {
    private static final String[] DURATION_UNITS = {"ns", "us", "ms", "s"};
    private static final String[] BITRATE_UNITS = {"bps", "kbps", "Mbps", "Gbps"};

    private AutoScale() {
    }

    /**
     * For example duration(1500000, NANOSECONDS) gives "1.50 ms".
     */
    public static String duration(double value, TimeUnit unit) {
        return scale(value * unit.toNanos(1), DURATION_UNITS);
    }

    /**
     * For example bitrate(2500000) gives "2.50 Mbps".
     */
    public static String bitrate(double bitsPerSecond) {
        return scale(bitsPerSecond, BITRATE_UNITS);
    }

    private static String scale(double value, String[] units) {
        int i = 0;
        while (i < units.length - 1 && Math.abs(value) >= 1000) {
            value /= 1000;
            i++;
        }
        return String.format("%.2f %s", value, units[i]);
    }
}
