package com.meldavik.stargate.media.util;

/**
 * Checks of values given by callers.
 */
public final class Validators {

    private Validators() {
    }

    /**
     * @return true for a usable TCP/UDP port, 1 to 65535
     */
    public static boolean isValidPort(int port) {
        return port > 0 && port <= 0xffff;
    }
}
