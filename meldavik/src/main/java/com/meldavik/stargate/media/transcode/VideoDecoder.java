/*
 * Decodes H.264, MPEG-4 or MJPEG frames through a native decoder inside a pipeline, pushing raw
 * decoded frames downstream. writeBuffer drops buffers until one marked as a clean point arrives.
 * decode then feeds each frame to the native decoder with trailing padding and copies the decoded
 * picture out. The first successful decode captures the resolution, pixel format and output size
 * that stamp every later frame. A runtime failure discards that state and rebuilds the native
 * decoder from the same options and extradata, so decoding resumes only at the next clean point.
 */
package com.meldavik.stargate.media.transcode;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.meldavik.javkit.AVCodecID;
import com.meldavik.javkit.AVKit;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.javkit.CodecOptions;
import com.meldavik.javkit.MediaDecoder;
import com.meldavik.javkit.NullableAVCodecID;
import com.meldavik.javkit.NullableInt;
import com.meldavik.javkit.NullableXString;
import com.meldavik.javkit.XString;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtsp.RtspUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDecoder extends AbstractTransform {

    static {
        // Runs once when the class loads, before any native decoder is created.
        AVKit.Initialize();
    }

    // Most recently decoded buffer
    private WrappedBuffer latest = null;

    /**
     * Replaced by initDecoder on each reset, and deleted and set to null by stop.
     */
    private MediaDecoder decoder = null;
    private final CodecOptions options;

    // Indicates that the decoder has been decoded at least once and thus has stream information available to it
    private boolean initialized = false;

    /**
     * Built from the decoder after the first decode and attached to every decoded buffer; it is
     * not refreshed until a reset clears initialized.
     */
    private StreamInformation streamInformation;

    /**
     * Byte length of one decoded frame as reported by the decoder at initialization; each output
     * array is this plus the padding.
     */
    private long outputSize;
    /**
     * Codec setup bytes parsed from the fmtp, kept so that every rebuilt decoder receives them as
     * well.
     */
    private Optional<byte[]> extradataOpt = Optional.empty();

    /**
     * Bytes the native decoder expects after the end of each input frame.
     */
    private static final int FF_INPUT_BUFFER_PADDING = 32;

    private static final Logger LOG =  LoggerFactory.getLogger(VideoDecoder.class);

    // Options expected to be default.
    public VideoDecoder(MediaType mediaType) {
        this(mediaType, Optional.empty());
    }

    /**
     * Provides a way to create a decoder where the fmtp is known.  This is needed when extra data contained
     * in the fmtp is needed to initialize the decoder.
     */
    public VideoDecoder(MediaType mediaType, Optional<String> fmtpOpt) {
        LOG.debug("Creating media decoder for {}", mediaType);
        // Any other video type, and every non-video type, is rejected before a native object is
        // created.
        Preconditions.checkArgument(mediaType.is(MediaType.ANY_VIDEO_TYPE), "Not a video type");
        Preconditions.checkArgument(mediaType.is(MediaTypes.H264) ||
                      mediaType.is(MediaTypes.MPEG4) ||
                      mediaType.is(MediaTypes.MJPEG), "Not a supported video format");
        if(mediaType.is(MediaTypes.H264)) {
            this.options = getH264DecoderOptions();
        }
        else if (mediaType.is(MediaTypes.MJPEG)){
            this.options = getMjpegDecoderOptions();
        }
        else {
            // After the checks above, only MPEG-4 reaches this branch.
            this.options = getMpeg4DecoderOptions();
        }

        String fmtp = fmtpOpt.orElse(null);
        // A null or empty fmtp leaves the decoder without extradata.
        if(!Strings.isNullOrEmpty(fmtp)){
            extradataOpt = RtspUtils.getExtradataBytesFromFmtp(mediaType, fmtp);
        }

        initDecoder();
    }

    private synchronized void initDecoder() {
        // Frees the previous native decoder before creating a new one, as happens on a reset after
        // a decode failure.
        if (decoder != null) {
            decoder.delete();
        }

        if (extradataOpt.isPresent()) {
            decoder = new MediaDecoder(options, extradataOpt.get());
        }
        else {
            decoder = new MediaDecoder(options);
        }

        LOG.debug("Creating H264 Video Decoder {}", decoder);
    }

    private CodecOptions getMpeg4DecoderOptions() {
        CodecOptions opts = new CodecOptions();
        opts.setCodecID(new NullableAVCodecID(AVCodecID.AV_CODEC_ID_MPEG4));
        opts.setTune(new NullableXString(new XString("zerolatency")));
        return opts;
    }

    private CodecOptions getH264DecoderOptions() {
        CodecOptions opts = new CodecOptions();
        opts.setCodecID(new NullableAVCodecID(AVCodecID.AV_CODEC_ID_H264));
        opts.setTune(new NullableXString(new XString("zerolatency")));
        // Only H.264 also pins the decoder to a single thread; all three codecs share the
        // zerolatency tune.
        opts.setThread_count(new NullableInt(1));
        return opts;
    }

    private CodecOptions getMjpegDecoderOptions() {
        CodecOptions opts = new CodecOptions();
        opts.setCodecID(new NullableAVCodecID(AVCodecID.AV_CODEC_ID_MJPEG));
        opts.setTune(new NullableXString(new XString("zerolatency")));
        return opts;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        // Before initialization only clean points are decoded; the rest are dropped and reported
        // as not written.
        if (!shouldDecode(buf)) {
            if (!initialized) {
                LOG.warn("Must decode an I-frame to initialize the decoder");
            }
            return false;
        }

        WrappedBuffer decoded;
        try {
            decoded = decode(buf);
            decoded.copyMetadata(buf);
            decoded.setStreamInformation(streamInformation);
            latest = decoded;
        } catch (RuntimeException ex) {
            // Clearing initialized forces the next accepted buffer to be a clean point, and the
            // fresh decoder lets stream information be captured again.
            LOG.info("Threw while decoding, resetting decoder", ex);
            initialized = false;
            initDecoder();
            return false;
        }

        // latest is set before the push, so it holds this frame even if the push reports failure.
        return pushBuffer(decoded);
    }

    /**
     * Subclasses can override this to change which buffers reach the decoder.
     */
    protected boolean shouldDecode(WrappedBuffer buf) {
        return initialized || buf.getIsCleanPoint().orElse(false);
    }

    synchronized WrappedBuffer decode(WrappedBuffer buf) {
        // Repeats the writeBuffer gate for callers that invoke decode directly.
        Preconditions.checkArgument(initialized || buf.getIsCleanPoint().orElse(false), "Must decode I-frame first");
        Preconditions.checkNotNull(decoder);
        Stopwatch sw = Stopwatch.createStarted();

        ByteBuf buffer = buf.getBufferForRead();
        int readableBytes = buffer.readableBytes();
        // Example: 1,000 readable bytes are decoded in place only if they start the backing array
        // and it holds at least 1,032 bytes.
        if(buffer.hasArray() && buffer.arrayOffset() + buffer.readerIndex() == 0 &&
           readableBytes + FF_INPUT_BUFFER_PADDING <= buffer.array().length){
            // The backing array already has room for the padding beyond the readable bytes, so decode it directly.
            decoder.Decode(buf.getBufferForRead().array(), readableBytes);
        }
        else{
            // Copy the readable bytes into an array that is longer than them, so that the padding required
            // by the decoder follows the frame.
            buffer.markReaderIndex();

            byte[] paddedBuffer = new byte[readableBytes + FF_INPUT_BUFFER_PADDING];
            Arrays.fill(paddedBuffer, readableBytes, readableBytes + FF_INPUT_BUFFER_PADDING -1, (byte)0);
            // Copies only the readable bytes; the mark above and the reset below leave the input's
            // reader index unchanged for later users of the buffer.
            buffer.readBytes(paddedBuffer, 0, readableBytes);

            buffer.resetReaderIndex();

            // The length passed excludes the padding, which the decoder sees only as trailing
            // bytes.
            decoder.Decode(paddedBuffer, readableBytes);
        }
        LOG.trace("Took {} usecs to decode", sw.elapsed(TimeUnit.MICROSECONDS));

        // Only the first decode after creation or a reset samples the decoder, so later resolution
        // changes in the stream are not picked up here.
        if (!initialized) {
            streamInformation = StreamInformation.builder()
                    .resolution(decoder.GetWidth(), decoder.GetHeight())
                    .property(AVPixelFormat.class, decoder.GetPixelFormat())
                    .build();
            LOG.debug("Stream Information width {}, height {}, Pixel Format {}",
                    decoder.GetWidth(), decoder.GetHeight(), decoder.GetPixelFormat());
            outputSize = decoder.GetOutputSize();
            initialized = true;
        }

        try {
            // Example: an outputSize of 3,110,400 gives a 3,110,432-byte array, and the wrapped
            // buffer's readable length is that whole array, padding included.
            int bufSize = (int)outputSize + FF_INPUT_BUFFER_PADDING;
            byte[] outputBuf = new byte[bufSize];
            LOG.trace("Decode buffer size {}", bufSize);
            Preconditions.checkNotNull(decoder);
            decoder.CopyOutput(outputBuf);
            return WrappedBuffer.wrap(Unpooled.wrappedBuffer(outputBuf));
        } finally {
            // Logs the total time including the copy, whether or not CopyOutput throws.
            LOG.trace("Took {} usecs to decode+output", sw.elapsed(TimeUnit.MICROSECONDS));
        }
    }

    /**
     * Not synchronized; returns null until a decode has succeeded, and keeps the last good frame
     * after a failure.
     */
    public WrappedBuffer getLatestDecodedBuffer() {
        return latest;
    }

    public synchronized int getWidth() {
        // Each getter throws IllegalStateException until a decode has completed, including again
        // after a reset.
        Preconditions.checkState(initialized, "Cannot get width until after one decode operation");
        Preconditions.checkNotNull(decoder);
        return decoder.GetWidth();
    }

    public synchronized int getHeight() {
        Preconditions.checkState(initialized, "Cannot get height until after one decode operation");
        Preconditions.checkNotNull(decoder);
        return decoder.GetHeight();
    }

    public synchronized AVPixelFormat getPixelFormat() {
        Preconditions.checkState(initialized, "Cannot get pixel format until after one decode operation");
        Preconditions.checkNotNull(decoder);
        return decoder.GetPixelFormat();
    }

    @Override
    public synchronized void stop() {
        LOG.debug("Stopping VideoDecoder...");
        // The superclass stops first, then the native decoder is freed and nulled so that later
        // decode calls fail their null check instead of using it.
        super.stop();
        if (decoder != null) {
            decoder.delete();
            decoder = null;
        }
    }
}
