/*
 * Opens a demuxer on a file and feeds its frames, one stream at a time, into pipeline sources. The
 * constructor opens the file at once, so getTrackCount, getTrackInfo, getFmtpLine, getFormat and
 * getTrackBitrate can describe the streams before playback. Each getTrackSource call registers a
 * track for a stream index. start() then runs a loop thread that reads frames and routes each one
 * to the track for its stream index. Tracks should be registered before start(), or frames read
 * before registration are dropped.
 */
package com.meldavik.stargate.media.pipeline.transmission;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.javkit.AVCodecID;
import com.meldavik.javkit.AVDeMuxer;
import com.meldavik.javkit.FrameMetadata;
import com.meldavik.javkit.Locky;
import com.meldavik.javkit.StreamInfo;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.threading.LoopingThreadService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.Base64;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source implementation based on JAVKit, a Java wrapper for ffmpeg. The file is
 * played in a loop, restarting at the beginning when the end is reached.
 *
 */
public class JavkitDemuxSource {
    private static final Logger LOG = LoggerFactory.getLogger(JavkitDemuxSource.class);
    /**
     * Is true only if the static block's registration call returned normally. Catching Throwable
     * rather than Exception means Errors raised during loading also leave the class loadable; the
     * constructor then fails its check instead.
     */
    private static final boolean INITIALIZED;

    static {
        boolean ret = false;
        try {
            Locky.RegisterFFMPEG();
            ret = true;
        } catch (Throwable t) {
            LOG.error("Failed to load JAVKit", t);
        }
        INITIALIZED = ret;
    }

    private String filePath;
    private AVDeMuxer demux;
    private Map<Integer, Transform> tracks = new HashMap<>();
    /**
     * Wall-clock base for frame times: each frame's time is this plus its pts, added as
     * milliseconds. For example, pts 40 gives reference + 40 ms.
     */
    private DateTime reference = DateTime.now();

    private LoopingThreadService runner = new LoopingThreadService() {
        @Override
        protected void runOneIteration() throws Exception {
            // At end of file, the old demuxer is closed and deleted, and a new one is opened on
            // the same path. Resetting reference makes the next pass's times start from now, not
            // from the pts values of the pass before.
            if (demux.EndOfFile()) {
                LOG.debug("Reached end of file");
                demux.Close();
                demux.delete();
                LOG.debug("Resetting at begin of file");
                demux = new AVDeMuxer(filePath);
                LOG.debug("Reset to begin of file, playing through");
                reference = DateTime.now();
            }
            FrameMetadata meta;
            // If no frame is read, nothing is pushed and the loop simply tries again on its next
            // iteration.
            if (demux.ReadFrame()) {
                meta = demux.GetMetadata();
                byte[] buf = new byte[(int) meta.getSize()];
                demux.GetFrame(buf);
                // Frames of streams with no registered track are still read, then discarded.
                if (tracks.containsKey(meta.getStreamIndex())) {
                    WrappedBuffer buffer =
                        WrappedBuffer.wrap(Unpooled.wrappedBuffer(buf));
                    buffer.setTimeReference(reference.plusMillis((int) meta.getPts()));
                    buffer.setIsCleanPoint(meta.getIsKey());
                    tracks.get(meta.getStreamIndex()).writeBuffer(buffer);
                }
            }
        }

        @Override
        protected void shutDown() {
            // Only closes the demuxer that is current when the loop stops.
            demux.Close();
        }
    };

    public JavkitDemuxSource(String filepath) throws IOException {
        // Throws IllegalStateException when the static registration failed, before any demuxer is
        // created.
        Preconditions.checkState(INITIALIZED, "JAVKit is not available");
        LOG.debug("Starting mkv source for {}", filepath);
        this.filePath = filepath;
        demux = new AVDeMuxer(filepath);
    }

    public int getTrackCount() {
        return demux.GetStreamCount();
    }

    public StreamInfo getTrackInfo(int trackNo) {
        return demux.GetStreamInfo(trackNo);
    }

    /**
     * Try to produce an fmtp line for the track specified by the given number
     * 
     * @param trackNo the number of the track to get an fmtp line for
     * @return a string containing an fmtp line, or an empty string
     */
    public String getFmtpLine(int trackNo) {
        // Any RuntimeException from reading or parsing the extradata is logged at debug and yields
        // the empty string. This includes a ByteBuf read running past extradata that is shorter
        // than the H264 parse expects. Codecs other than H264 and MPEG4 also end up returning the
        // empty string, after a warning.
        try {
            StreamInfo info = demux.GetStreamInfo(trackNo);
            long size = demux.GetStreamExtraDataSize(trackNo);
            LOG.info("Stream extradata size {} for {}", size, info.getCodec());
            byte[] buf = new byte[(int) size];
            demux.CopyStreamExtraData(trackNo, buf);
            ByteBuf extra = Unpooled.wrappedBuffer(buf);
            switch (info.getCodec()) {
                case AV_CODEC_ID_H264:
                return h264FmtpFromExtradata(extra);
                case AV_CODEC_ID_MPEG4:
                return mpeg4FmtpFromExtradata(extra);
                default:
                LOG.warn("We may or may not support codec {}", info.getCodec());
            }
        } catch (RuntimeException ex) {
            LOG.debug("Failed to get fmtp", ex);
        }
        return "";
    }


    /**
     * Hex-encodes the whole wrapped array, whatever the reader index, under fixed payload type 96.
     * For example, extradata 0x00 0x01 gives "96 config=0001".
     */
    private String mpeg4FmtpFromExtradata(ByteBuf extra) {
        return String.format("96 config=%s",
            DatatypeConverter.printHexBinary(extra.array()));
    }

    /**
     * Reads an AVC decoder configuration record. After the five header bytes come the SPS count,
     * then each SPS as a two-byte length and its bytes, then the PPS count and the PPS entries in
     * the same form. For example, a count byte of 0xE1 masks to 1 SPS. The result looks like "96
     * sprop-parameter-sets=<sps>,<pps>", with each set base64-encoded.
     */
    private String h264FmtpFromExtradata(ByteBuf extra) {
        extra.readUnsignedByte(); // skip fixed 1
        extra.readUnsignedByte(); // sprop-profile-level-id
        extra.readUnsignedByte();
        extra.readUnsignedByte();
        // Skipping 6 bits, naluSize is 2 bits, 0b00000011 mask
        int naluSize = extra.readUnsignedByte() & 0x03;
        // Skipping 3 bits, numSps is 5 bits, 0b00011111 mask
        int numSps = extra.readUnsignedByte() & 0x1F;
        List<String> bits = new ArrayList<>();
        // we need to convert our H264 description to base64-encoded string for rtp fmtp
        for (int i = 0; i < numSps; i++) {
            // Two-byte big-endian length of the next parameter set.
            int size = extra.readUnsignedShort();
            byte[] sps = new byte[size];
            extra.readBytes(sps);
            bits.add(new String(Base64.encodeBase64(sps), StandardCharsets.UTF_8));
        }
        // pps entries are added to 'sprop-parameter-sets' after the sps entries
        int numPps = extra.readUnsignedByte() & 0x1F;
        for (int i = 0; i < numPps; i++) {
            int size = extra.readUnsignedShort();
            byte[] pps = new byte[size];
            extra.readBytes(pps);
            bits.add(new String(Base64.encodeBase64(pps), StandardCharsets.UTF_8));
        }
        return String.format("96 sprop-parameter-sets=%s", StringUtils.join(bits, ','));
    }

    /**
     * Each call makes a new track and replaces any track already held for that number. The
     * replaced track gets no more frames.
     */
    public Source getTrackSource(int trackNo) {
        Transform innerTrack = new InnerTrack();
        tracks.put(trackNo, innerTrack);
        return innerTrack;
    }

    class InnerTrack extends AbstractTransform {
        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            // Forwards the demuxed frame downstream and returns the pipeline's result.
            return pushBuffer(buf);
        }
    }

    public MediaType getFormat(int streamIndex) {
        AVCodecID codec = demux.GetStreamInfo(streamIndex).getCodec();
        LOG.debug("Codec is {}", codec);
        switch (codec) {
            case AV_CODEC_ID_H264:
            return MediaTypes.H264;
            case AV_CODEC_ID_MPEG4:
            return MediaTypes.MPEG4;
            case AV_CODEC_ID_PCM_MULAW:
            return MediaTypes.PCMU;
            case AV_CODEC_ID_PCM_ALAW:
            return MediaTypes.PCMA;
            case AV_CODEC_ID_PCM_S16BE:
            return MediaTypes.L16;
            default:
            // Codecs outside this mapping give null, so callers must check for null before using
            // the format.
            return null;
        }
    }

    /**
     * The demuxer is already open from the constructor, so this only starts the read loop.
     */
    public void start() {
        runner.startAsync();
    }

    public void stop() {
        // Returns without waiting; the demuxer is closed in shutDown once the loop ends.
        runner.stopAsync();
    }

    public int getTrackBitrate(int trackNumber) {
        return (int) demux.GetStreamInfo(trackNumber).getBitRate();
    }
}
