// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

/** An XString option value; an option never set stays null in CodecOptions. */
public class NullableXString {
    private final XString value;

    public NullableXString(XString value) {
        this.value = value;
    }

    public XString getValue() {
        return value;
    }
}
