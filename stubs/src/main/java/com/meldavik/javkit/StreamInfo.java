// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

/** Codec and bit rate (bits per second, 0 when the container does not tell) of a demuxed stream. */
public class StreamInfo {
    private final AVCodecID codec;
    private final long bitRate;

    StreamInfo(AVCodecID codec, long bitRate) {
        this.codec = codec;
        this.bitRate = bitRate;
    }

    public AVCodecID getCodec() {
        return codec;
    }

    public long getBitRate() {
        return bitRate;
    }
}
