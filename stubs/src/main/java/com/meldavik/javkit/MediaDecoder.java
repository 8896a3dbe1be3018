// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;

/**
 * A video decoder (avcodec) for the codec the options name. Each Decode takes one frame of the
 * stream; its picture is then available through the getters and CopyOutput. Tune "zerolatency"
 * asks the decoder to output each picture without reordering delay.
 */
public class MediaDecoder {
    private AVCodecContext ctx;
    private final AVPacket packet = avcodec.av_packet_alloc();
    private final AVFrame received = avutil.av_frame_alloc();
    private final AVFrame picture = avutil.av_frame_alloc();
    private boolean hasPicture;

    public MediaDecoder(CodecOptions options) {
        this(options, null);
    }

    public MediaDecoder(CodecOptions options, byte[] extradata) {
        AVCodecID id = options.getCodecID().getValue();
        AVCodec codec = avcodec.avcodec_find_decoder(id.value());
        if (codec == null || codec.isNull()) {
            throw new IllegalArgumentException("No decoder for " + id);
        }
        ctx = avcodec.avcodec_alloc_context3(codec);
        AVDictionary dict = AVKit.apply(options, ctx);
        if (options.getTune() != null && "zerolatency".equals(options.getTune().getValue().toString())) {
            ctx.flags(ctx.flags() | avcodec.AV_CODEC_FLAG_LOW_DELAY);
        }
        // Broken data fails the decode call instead of being concealed.
        ctx.err_recognition(ctx.err_recognition() | avcodec.AV_EF_EXPLODE);
        if (extradata != null && extradata.length > 0) {
            BytePointer data = new BytePointer(avutil.av_mallocz(extradata.length + avcodec.AV_INPUT_BUFFER_PADDING_SIZE));
            data.put(extradata);
            ctx.extradata(data).extradata_size(extradata.length);
        }
        try {
            AVKit.check(avcodec.avcodec_open2(ctx, codec, dict), "Opening decoder " + id);
        } catch (RuntimeException ex) {
            delete();
            throw ex;
        } finally {
            avutil.av_dict_free(dict);
        }
    }

    /**
     * Decodes the first size bytes of data.
     *
     * @throws IllegalStateException when the decoder rejects the data, or it gave no picture yet
     */
    public void Decode(byte[] data, int size) {
        AVKit.check(avcodec.av_new_packet(packet, size), "Allocating a packet");
        packet.data().put(data, 0, size);
        int ret = avcodec.avcodec_send_packet(ctx, packet);
        avcodec.av_packet_unref(packet);
        AVKit.check(ret, "Decoding");
        while ((ret = avcodec.avcodec_receive_frame(ctx, received)) >= 0) {
            avutil.av_frame_unref(picture);
            avutil.av_frame_move_ref(picture, received);
            hasPicture = true;
        }
        if (ret != AVKit.EAGAIN) {
            AVKit.check(ret, "Decoding");
        }
        if (!hasPicture) {
            throw new IllegalStateException("The decoder gave no picture yet");
        }
    }

    public int GetWidth() {
        return picture.width();
    }

    public int GetHeight() {
        return picture.height();
    }

    public AVPixelFormat GetPixelFormat() {
        return AVPixelFormat.fromValue(picture.format());
    }

    /** Byte size of the picture with its planes packed one after another. */
    public long GetOutputSize() {
        return avutil.av_image_get_buffer_size(picture.format(), picture.width(), picture.height(), 1);
    }

    /** Copies the latest picture, planes packed, into buf of at least GetOutputSize() bytes. */
    public void CopyOutput(byte[] buf) {
        int size = (int) GetOutputSize();
        try (BytePointer out = new BytePointer(size)) {
            AVKit.check(avutil.av_image_copy_to_buffer(out, size, picture.data(), picture.linesize(),
                picture.format(), picture.width(), picture.height(), 1), "Copying the picture");
            out.get(buf, 0, size);
        }
    }

    public void delete() {
        if (ctx != null) {
            avcodec.avcodec_free_context(ctx);
            ctx = null;
            avcodec.av_packet_free(packet);
            avutil.av_frame_free(received);
            avutil.av_frame_free(picture);
        }
    }
}
