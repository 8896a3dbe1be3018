// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

/** A string handed to the native side. */
public class XString {
    private final String value;

    public XString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
