// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

/** An int option value; an option never set stays null in CodecOptions. */
public class NullableInt {
    private final Integer value;

    public NullableInt(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
