// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * Pixel formats, each mapped to FFmpeg's id; a format not listed reads as AV_PIX_FMT_NONE.
 */
public enum AVPixelFormat {
    AV_PIX_FMT_NONE(avutil.AV_PIX_FMT_NONE),
    AV_PIX_FMT_YUV420P(avutil.AV_PIX_FMT_YUV420P),
    AV_PIX_FMT_YUYV422(avutil.AV_PIX_FMT_YUYV422),
    AV_PIX_FMT_RGB24(avutil.AV_PIX_FMT_RGB24),
    AV_PIX_FMT_BGR24(avutil.AV_PIX_FMT_BGR24),
    AV_PIX_FMT_YUV422P(avutil.AV_PIX_FMT_YUV422P),
    AV_PIX_FMT_YUV444P(avutil.AV_PIX_FMT_YUV444P),
    AV_PIX_FMT_GRAY8(avutil.AV_PIX_FMT_GRAY8),
    AV_PIX_FMT_YUVJ420P(avutil.AV_PIX_FMT_YUVJ420P),
    AV_PIX_FMT_YUVJ422P(avutil.AV_PIX_FMT_YUVJ422P),
    AV_PIX_FMT_YUVJ444P(avutil.AV_PIX_FMT_YUVJ444P),
    AV_PIX_FMT_UYVY422(avutil.AV_PIX_FMT_UYVY422),
    AV_PIX_FMT_NV12(avutil.AV_PIX_FMT_NV12),
    AV_PIX_FMT_RGBA(avutil.AV_PIX_FMT_RGBA),
    AV_PIX_FMT_BGRA(avutil.AV_PIX_FMT_BGRA);

    private final int value;

    AVPixelFormat(int value) {
        this.value = value;
    }

    /** FFmpeg's id. */
    public int value() {
        return value;
    }

    public static AVPixelFormat fromValue(int value) {
        for (AVPixelFormat format : values()) {
            if (format.value == value) {
                return format;
            }
        }
        return AV_PIX_FMT_NONE;
    }
}
