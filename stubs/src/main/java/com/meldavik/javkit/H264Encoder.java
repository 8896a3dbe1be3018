// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;

/**
 * A video encoder (avcodec) chosen by FFmpeg encoder name (H.264 or any other codec, despite the
 * name). An encoder this FFmpeg build lacks, or that cannot open (no device), fails construction.
 * Each Encode takes one raw picture; encoded frames come out in order through GetDataSize/Get.
 */
public class H264Encoder {
    private AVCodecContext ctx;
    private final AVFrame frame = avutil.av_frame_alloc();
    private final AVPacket packet = avcodec.av_packet_alloc();
    private final Deque<AVPacket> output = new ArrayDeque<>();
    private final int pixFmt;
    private long pts;
    private boolean lastWasKey;

    /**
     * @param options width, height, time base, bit rate and the rest; the codec id is implied by the name
     * @param encoderName FFmpeg's name of the encoder, such as "mpeg4" or "libopenh264"
     * @param pixFmt pixel format of the pictures given to Encode
     * @param repeatHeaders true to keep the stream headers in the key frames; false to have them in
     *        the extradata only (GetExtraData)
     * @param threadCount encoding threads
     */
    public H264Encoder(CodecOptions options, String encoderName, AVPixelFormat pixFmt, boolean repeatHeaders, int threadCount) {
        AVCodec codec = avcodec.avcodec_find_encoder_by_name(encoderName);
        if (codec == null || codec.isNull()) {
            throw new IllegalArgumentException("This FFmpeg has no encoder " + encoderName);
        }
        this.pixFmt = pixFmt.value();
        ctx = avcodec.avcodec_alloc_context3(codec);
        AVDictionary dict = AVKit.apply(options, ctx);
        ctx.pix_fmt(this.pixFmt).thread_count(threadCount);
        if (!repeatHeaders) {
            ctx.flags(ctx.flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);
        }
        try {
            AVKit.check(avcodec.avcodec_open2(ctx, codec, dict), "Opening encoder " + encoderName);
        } catch (RuntimeException ex) {
            delete();
            throw ex;
        } finally {
            avutil.av_dict_free(dict);
        }
        frame.format(this.pixFmt).width(ctx.width()).height(ctx.height());
    }

    /** Encodes one picture, packed planes of the configured size and pixel format. */
    public void Encode(byte[] picture) {
        int size = AVKit.check(avutil.av_image_get_buffer_size(pixFmt, ctx.width(), ctx.height(), 1), "Picture size");
        if (picture.length < size) {
            throw new IllegalArgumentException("Picture of " + picture.length + " bytes, needs " + size);
        }
        try (BytePointer data = new BytePointer(size)) {
            data.put(picture, 0, size);
            AVKit.check(avutil.av_image_fill_arrays(frame.data(), frame.linesize(), data, pixFmt, ctx.width(), ctx.height(), 1), "Picture layout");
            frame.pts(pts++);
            int ret;
            while ((ret = avcodec.avcodec_send_frame(ctx, frame)) == AVKit.EAGAIN) {
                receive();
            }
            AVKit.check(ret, "Encoding");
            receive();
        }
    }

    private void receive() {
        int ret;
        while ((ret = avcodec.avcodec_receive_packet(ctx, packet)) >= 0) {
            output.add(avcodec.av_packet_clone(packet));
            avcodec.av_packet_unref(packet);
        }
        if (ret != AVKit.EAGAIN) {
            AVKit.check(ret, "Encoding");
        }
    }

    /** Byte size of the next encoded frame, 0 when none is waiting. */
    public long GetDataSize() {
        return output.isEmpty() ? 0 : output.peek().size();
    }

    /** Takes the next encoded frame into buf of GetDataSize() bytes. */
    public void Get(byte[] buf) {
        AVPacket next = output.poll();
        next.data().get(buf, 0, next.size());
        lastWasKey = (next.flags() & avcodec.AV_PKT_FLAG_KEY) != 0;
        avcodec.av_packet_free(next);
    }

    /** Whether the frame last taken by Get is a key frame. */
    public boolean LastWasKey() {
        return lastWasKey;
    }

    public long GetExtraDataSize() {
        return ctx.extradata_size();
    }

    public void GetExtraData(byte[] buf) {
        if (ctx.extradata_size() > 0) {
            ctx.extradata().get(buf, 0, Math.min(buf.length, ctx.extradata_size()));
        }
    }

    public void delete() {
        if (ctx != null) {
            avcodec.avcodec_free_context(ctx);
            ctx = null;
            output.forEach(avcodec::av_packet_free);
            output.clear();
            avcodec.av_packet_free(packet);
            avutil.av_frame_free(frame);
        }
    }
}
