// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util;

public final class SleepUtil {
    private SleepUtil() {
    }

    /**
     * Sleeps without a checked exception. An interrupt ends the sleep early and stays set on the
     * thread.
     */
    public static void sleepForMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
