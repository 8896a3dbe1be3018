/*
 * Parses a Session header into an id and an optional timeout, and writes it back as text. toString
 * keeps only these two parts, so any other parameters in the parsed header are dropped.
 */
package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * The value of a Session header: {@code id[;timeout=N]}.
 */
public final class Session {

    private final String id;
    private final Optional<Integer> timeout;

    private Session(String id, Optional<Integer> timeout) {
        this.id = id;
        this.timeout = timeout;
    }

    /**
     * Parameters other than timeout are ignored; a timeout that is not a number throws
     * NumberFormatException.
     */
    public static Session parse(String header) {
        String[] parts = header.split(";");
        String id = parts[0].trim();
        // A header such as ";timeout=5" has an empty id and throws IllegalArgumentException.
        Preconditions.checkArgument(!id.isEmpty(), "Empty session id in '%s'", header);
        Optional<Integer> timeout = Optional.empty();
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            // The timeout key matches regardless of case, and a later timeout replaces an earlier
            // one. For example, "abc;Timeout=60" gives id abc and timeout 60.
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("timeout")) {
                timeout = Optional.of(Integer.parseInt(kv[1].trim()));
            }
        }
        return new Session(id, timeout);
    }

    public String id() {
        return id;
    }

    public Optional<Integer> timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return timeout.isPresent() ? id + ";timeout=" + timeout.get() : id;
    }

}
