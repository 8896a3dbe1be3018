// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import java.io.IOException;

import org.bytedeco.ffmpeg.avcodec.AVBSFContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Reads the frames of a media file one at a time (avformat). H.264 frames stored with length
 * prefixes (MP4, MKV) are handed out in Annex B form (h264_mp4toannexb), so they start with start
 * codes and key frames carry SPS and PPS; the stream extradata stays as the container has it.
 */
public class AVDeMuxer {
    private AVFormatContext format = new AVFormatContext(null);
    private final AVBSFContext[] annexB;
    private AVPacket packet = avcodec.av_packet_alloc();
    private boolean endOfFile;

    public AVDeMuxer(String path) throws IOException {
        int ret = avformat.avformat_open_input(format, path, null, null);
        if (ret < 0) {
            throw new IOException("Cannot open " + path + ": " + ret);
        }
        try {
            AVKit.check(avformat.avformat_find_stream_info(format, (PointerPointer<?>) null), "Reading stream info of " + path);
            annexB = new AVBSFContext[format.nb_streams()];
            for (int i = 0; i < annexB.length; i++) {
                AVCodecParameters par = stream(i).codecpar();
                if (par.codec_id() == avcodec.AV_CODEC_ID_H264 && par.extradata_size() > 0 && par.extradata().get(0) == 1) {
                    annexB[i] = new AVBSFContext(null);
                    AVKit.check(avcodec.av_bsf_alloc(avcodec.av_bsf_get_by_name("h264_mp4toannexb"), annexB[i]), "h264_mp4toannexb");
                    AVKit.check(avcodec.avcodec_parameters_copy(annexB[i].par_in(), par), "h264_mp4toannexb parameters");
                    annexB[i].time_base_in(stream(i).time_base());
                    AVKit.check(avcodec.av_bsf_init(annexB[i]), "h264_mp4toannexb init");
                }
            }
        } catch (RuntimeException ex) {
            Close();
            delete();
            throw new IOException("Cannot demux " + path, ex);
        }
    }

    private AVStream stream(int index) {
        return format.streams(index);
    }

    public int GetStreamCount() {
        return format.nb_streams();
    }

    public StreamInfo GetStreamInfo(int index) {
        AVCodecParameters par = stream(index).codecpar();
        return new StreamInfo(AVCodecID.fromValue(par.codec_id()), par.bit_rate());
    }

    public long GetStreamExtraDataSize(int index) {
        return stream(index).codecpar().extradata_size();
    }

    public void CopyStreamExtraData(int index, byte[] buf) {
        AVCodecParameters par = stream(index).codecpar();
        if (par.extradata_size() > 0) {
            par.extradata().get(buf, 0, Math.min(buf.length, par.extradata_size()));
        }
    }

    /**
     * Reads the next frame.
     *
     * @return false at the end of the file (then EndOfFile() is true)
     */
    public boolean ReadFrame() {
        avcodec.av_packet_unref(packet);
        int ret = avformat.av_read_frame(format, packet);
        if (ret == avutil.AVERROR_EOF) {
            endOfFile = true;
            return false;
        }
        AVKit.check(ret, "Reading a frame");
        AVBSFContext filter = annexB[packet.stream_index()];
        if (filter != null) {
            AVKit.check(avcodec.av_bsf_send_packet(filter, packet), "h264_mp4toannexb");
            AVKit.check(avcodec.av_bsf_receive_packet(filter, packet), "h264_mp4toannexb");
        }
        return true;
    }

    public boolean EndOfFile() {
        return endOfFile;
    }

    public FrameMetadata GetMetadata() {
        long pts = packet.pts() != avutil.AV_NOPTS_VALUE ? packet.pts() : packet.dts();
        long ms = avutil.av_rescale_q(pts, stream(packet.stream_index()).time_base(), avutil.av_make_q(1, 1000));
        return new FrameMetadata(packet.size(), packet.stream_index(), ms,
            (packet.flags() & avcodec.AV_PKT_FLAG_KEY) != 0);
    }

    /** Copies the last frame read into buf, which holds GetMetadata().getSize() bytes. */
    public void GetFrame(byte[] buf) {
        packet.data().get(buf, 0, packet.size());
    }

    /** Closes the file. */
    public void Close() {
        if (annexB != null) {
            for (AVBSFContext filter : annexB) {
                if (filter != null && !filter.isNull()) {
                    avcodec.av_bsf_free(filter);
                }
            }
        }
        if (!format.isNull()) {
            avformat.avformat_close_input(format);
        }
    }

    /** Releases the native frame memory. */
    public void delete() {
        if (!packet.isNull()) {
            avcodec.av_packet_free(packet);
        }
    }
}
