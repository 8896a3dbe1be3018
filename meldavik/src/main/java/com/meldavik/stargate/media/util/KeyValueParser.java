package com.meldavik.stargate.media.util;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads {@code key=value} items into a map.
 */
public final class KeyValueParser {

    private KeyValueParser() { }

    /**
     * Splits each item at its first '=' and trims both sides. An item without '=' maps to the
     * empty string; a key given twice keeps its last value; empty items are skipped.
     */
    public static ImmutableMap<String, String> parse(Iterable<String> items) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : items) {
            int idx = item.indexOf('=');
            String key = (idx == -1 ? item : item.substring(0, idx)).trim();
            if (!key.isEmpty()) {
                map.put(key, idx == -1 ? "" : item.substring(idx + 1).trim());
            }
        }
        return ImmutableMap.copyOf(map);
    }

}
