// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Loader;

/**
 * Registration of FFmpeg's demuxers: since FFmpeg 4 they need no registering, so this loads the
 * native libraries, failing when they are not available.
 */
public final class Locky {
    private Locky() {
    }

    public static synchronized void RegisterFFMPEG() {
        Loader.load(avformat.class);
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
    }
}
