// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import java.nio.charset.StandardCharsets;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacpp.Loader;

/**
 * Loads FFmpeg's codec and scaling libraries; also the helpers the codec classes share.
 */
public final class AVKit {
    /** AVERROR(EAGAIN) on Linux: the codec wants the other call (send or receive) first. */
    static final int EAGAIN = -11;

    private AVKit() {
    }

    /**
     * Loads the native libraries; throws when they are not available for this platform.
     */
    public static synchronized void Initialize() {
        Loader.load(avcodec.class);
        Loader.load(swscale.class);
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
    }

    /**
     * @return ret when it is not negative
     * @throws IllegalStateException naming the step and FFmpeg's error text otherwise
     */
    static int check(int ret, String step) {
        if (ret < 0) {
            byte[] text = new byte[256];
            avutil.av_strerror(ret, text, text.length);
            String message = new String(text, StandardCharsets.UTF_8);
            throw new IllegalStateException(step + " failed: " + message.substring(0, message.indexOf('\0')));
        }
        return ret;
    }

    /**
     * Sets the options on the context and returns tune and preset as the codec's private options.
     */
    static AVDictionary apply(CodecOptions options, AVCodecContext ctx) {
        if (options.getWidth() != null) {
            ctx.width(options.getWidth().getValue());
        }
        if (options.getHeight() != null) {
            ctx.height(options.getHeight().getValue());
        }
        if (options.getTime_base_num() != null && options.getTime_base_den() != null) {
            ctx.time_base(avutil.av_make_q(options.getTime_base_num().getValue(), options.getTime_base_den().getValue()));
        }
        if (options.getBit_rate() != null) {
            ctx.bit_rate(options.getBit_rate().getValue());
        }
        if (options.getRefs() != null) {
            ctx.refs(options.getRefs().getValue());
        }
        if (options.getDelay() != null) {
            ctx.delay(options.getDelay().getValue());
        }
        if (options.getThread_count() != null) {
            ctx.thread_count(options.getThread_count().getValue());
        }
        AVDictionary dict = new AVDictionary(null);
        if (options.getTune() != null) {
            avutil.av_dict_set(dict, "tune", options.getTune().getValue().toString(), 0);
        }
        if (options.getPreset() != null) {
            avutil.av_dict_set(dict, "preset", options.getPreset().getValue().toString(), 0);
        }
        return dict;
    }
}
