// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import org.bytedeco.ffmpeg.global.avcodec;

/**
 * The codec ids the callers name, each mapped to FFmpeg's id; any other id reads as AV_CODEC_ID_NONE.
 */
public enum AVCodecID {
    AV_CODEC_ID_NONE(avcodec.AV_CODEC_ID_NONE),
    AV_CODEC_ID_MJPEG(avcodec.AV_CODEC_ID_MJPEG),
    AV_CODEC_ID_MPEG4(avcodec.AV_CODEC_ID_MPEG4),
    AV_CODEC_ID_H264(avcodec.AV_CODEC_ID_H264),
    AV_CODEC_ID_PCM_S16BE(avcodec.AV_CODEC_ID_PCM_S16BE),
    AV_CODEC_ID_PCM_MULAW(avcodec.AV_CODEC_ID_PCM_MULAW),
    AV_CODEC_ID_PCM_ALAW(avcodec.AV_CODEC_ID_PCM_ALAW);

    private final int value;

    AVCodecID(int value) {
        this.value = value;
    }

    /** FFmpeg's id. */
    public int value() {
        return value;
    }

    public static AVCodecID fromValue(int value) {
        for (AVCodecID id : values()) {
            if (id.value == value) {
                return id;
            }
        }
        return AV_CODEC_ID_NONE;
    }
}
