// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

/** An AVCodecID option value; an option never set stays null in CodecOptions. */
public class NullableAVCodecID {
    private final AVCodecID value;

    public NullableAVCodecID(AVCodecID value) {
        this.value = value;
    }

    public AVCodecID getValue() {
        return value;
    }
}
