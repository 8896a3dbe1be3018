/*
 * Encodes raw video frames into H.264 through a hardware encoder or into MPEG-4, using a native
 * encoder from javkit, as one step of the media pipeline. probeEncoderSupport runs each hardware
 * H.264 candidate on a blank frame, measures how many sessions it can hold open, and always
 * appends MPEG-4 last. encode creates the native encoder lazily and rebuilds it whenever the frame
 * resolution changes. It queues input buffers so that delayed output still receives the metadata
 * of the oldest pending frame, and it prefixes key frames with the codec header. encode,
 * initEncoder and flushBufferedData share one AdvancedLock around the encoder state.
 */
package com.meldavik.stargate.media.transcode;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.javkit.AVCodecID;
import com.meldavik.javkit.AVKit;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.javkit.CodecOptions;
import com.meldavik.javkit.H264Encoder;
import com.meldavik.javkit.NullableAVCodecID;
import com.meldavik.javkit.NullableInt;
import com.meldavik.javkit.NullableXString;
import com.meldavik.javkit.XString;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.AdvancedLock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoEncoder extends AbstractTransform implements AutoCloseable {
  /**
   * These names go to the native encoder and are matched again by the switch in initEncoder.
   */
  private static final String H264_INTEL = "h264_qsv";
  private static final String H264_NVIDIA = "h264_nvenc";
  private static final String MPEG4_ENCODER = "mpeg4";

  static {
    // Runs once when the class loads, before any probe or instance creates a native encoder.
    AVKit.Initialize();
  }

  /**
   * Reports Integer.MAX_VALUE sessions, the same value probeEncoderSupport uses when no limit was
   * found.
   */
  private static final EncoderInfo MPEG4_ENCODER_INFO =
      new EncoderInfo(VideoEncoder.MPEG4_ENCODER, Integer.MAX_VALUE, MediaTypes.MPEG4, AVPixelFormat.AV_PIX_FMT_YUV420P);

  private static final Logger LOG = LoggerFactory.getLogger(VideoEncoder.class);
  /**
   * Hardware candidates in probe order, each paired with the pixel format its frames must use;
   * probe results keep this order.
   */
  private static final List<Pair<String, AVPixelFormat>> HW_H264_ENCODERS =
      ImmutableList.of(
          Pair.of(VideoEncoder.H264_NVIDIA, AVPixelFormat.AV_PIX_FMT_YUV420P),
          Pair.of(VideoEncoder.H264_INTEL, AVPixelFormat.AV_PIX_FMT_NV12)
      );
  private String encoderName;
  /**
   * The pair (-1, -1) never equals a real resolution, so the first encode initializes the encoder,
   * and resetting to it forces a rebuild.
   */
  private Pair<Integer, Integer> initializedInputResolution = Pair.of(-1, -1);
  private H264Encoder encoder;
  /**
   * Released by the first successful initEncoder and never re-armed, so later rebuilds do not
   * block waitForInitialization again.
   */
  private CountDownLatch initialized = new CountDownLatch(1);
  private double framerate;
  private AdvancedLock lock = new AdvancedLock();
  /**
   * Header bytes of the current native encoder, prepended to every key frame it emits.
   */
  private byte[] extraData;
  private double megaBitsPerSecond;
  private AVPixelFormat pixFmt;
  /**
   * Input buffers whose output has not been read yet, oldest first, so each output is paired with
   * the metadata of the frame that produced it.
   */
  private Queue<WrappedBuffer> metaDataStorage = new LinkedBlockingQueue<>();

  public static class EncoderInfo {
    private final String name;
    private final int maximumSupportedSessions;
    private final MediaType mediaType;
    private final AVPixelFormat pixelFormat;

    private EncoderInfo(String name, int maximumSupportedSessions, MediaType mediaType, AVPixelFormat pixelFormat) {
      this.name = name;
      this.maximumSupportedSessions = maximumSupportedSessions;
      this.mediaType = mediaType;
      this.pixelFormat = pixelFormat;
    }

    public String getName() {
      return this.name;
    }

    public int getMaximumSupportedSessions() {
      return this.maximumSupportedSessions;
    }

    public MediaType getMediaType() {
      return this.mediaType;
    }

    public AVPixelFormat getPixelFormat() {
      return this.pixelFormat;
    }
  }

  /**
   * No native encoder is created here; that waits for the first encode. Every frame must later use
   * pixFmt.
   */
  public VideoEncoder(String encoderName, AVPixelFormat pixFmt, double framerate, double megaBitsPerSecond) {
    this.encoderName = encoderName;
    this.pixFmt = pixFmt;
    this.framerate = framerate;
    this.megaBitsPerSecond = megaBitsPerSecond;
    LOG.debug("Creating encoder {}", encoderName);
  }

  public VideoEncoder(EncoderInfo encoderInfo, double framerate, double megaBitsPerSecond) {
    this(encoderInfo.getName(), encoderInfo.getPixelFormat(), framerate, megaBitsPerSecond);
  }

  /**
   * A hardware encoder whose session test finds no limit within five sessions is recorded with
   * Integer.MAX_VALUE.
   */
  public static List<EncoderInfo> probeEncoderSupport() {
    List<EncoderInfo> supportedEncoders = new ArrayList<>(3);
    for (Pair<String, AVPixelFormat> encoderAndFormat : HW_H264_ENCODERS) {
      String encoder = encoderAndFormat.getLeft();
      AVPixelFormat format = encoderAndFormat.getRight();
      if (tryEncoder(encoder, format)) {
        LOG.info("Supported HW encoder {}", encoder);
        int max = testMaxSupportedSessions(encoder, format).orElse(Integer.MAX_VALUE);
        EncoderInfo encoderInfo =
            new EncoderInfo(
                encoder, max,
                MediaTypes.H264, format);
        supportedEncoders.add(encoderInfo);
      }
    }
    supportedEncoders.add(VideoEncoder.MPEG4_ENCODER_INFO);
    return supportedEncoders;
  }

  /**
   * Keeps up to five encoders open at once, each encoding a blank frame. Each encoder is added to
   * the list before its first encode, so a failure on the third gives a size of 3 and returns 2.
   * If all five succeed, the result is empty.
   */
  private static Optional<Integer> testMaxSupportedSessions(String encoderName, AVPixelFormat format) {
    List<VideoEncoder> encoders = new ArrayList<>();
    try {
      for (int attempt = 0; attempt < 5; attempt++) {
        VideoEncoder enc = new VideoEncoder(encoderName, format, 2.0, 1.0);
        encoders.add(enc);
        WrappedBuffer buf = buildFakeImage(format);
        Optional<WrappedBuffer> encoded = Optional.empty();
        // The encoder may buffer frames before it emits any, so the same frame is resubmitted up
        // to 100 times.
        for (int tries = 0; tries < 100 && !encoded.isPresent(); tries++) {
          encoded = enc.encode(buf);
        }
      }
    } catch (Exception ex) {
      LOG.warn("Exception", ex);
      return Optional.of(encoders.size() - 1);
    } finally {
      encoders.forEach(VideoEncoder::close);
    }
    return Optional.empty();
  }

  /**
   * Returns true only if output appears within 100 submissions. Any Throwable, native failures
   * included, counts as unsupported.
   */
  private static boolean tryEncoder(String encoderName, AVPixelFormat format) {
    try (VideoEncoder encoder = new VideoEncoder(encoderName, format, 30.0, 1.0)) {
      WrappedBuffer buf = buildFakeImage(format);
      Optional<WrappedBuffer> encoded = Optional.empty();
      for (int tries = 0; tries < 100 && !encoded.isPresent(); tries++) {
        encoded = encoder.encode(buf);
      }
      return encoded.isPresent();
    } catch (Throwable ex) {
      LOG.info("Failed to probe codec {}", encoderName);
      LOG.debug("Encoder probe exception for {}", encoderName, ex);
      return false;
    }
  }

  private static WrappedBuffer buildFakeImage(AVPixelFormat format) {
    // Four bytes per pixel gives 345,600 zero bytes, more than the 129,600 that 1.5 bytes per
    // pixel needs for the two 4:2:0 formats listed.
    final int imageBytes = 320 * 270 * 4;
    byte[] bytes = new byte[imageBytes];
    StreamInformation info = StreamInformation.builder()
        .resolution(320, 270)
        .property(AVPixelFormat.class, format)
        .build();
    WrappedBuffer buf =
        WrappedBuffer.wrap(Unpooled.wrappedBuffer(bytes).writerIndex(imageBytes));
    buf.setStreamInformation(info);
    return buf;
  }

  /**
   * After any RuntimeException the resolution is reset, so the next frame rebuilds the encoder. If
   * the encoder holds the frame and returns no output, the frame still counts as accepted.
   */
  @Override
  public boolean writeBuffer(WrappedBuffer buf) {

    Optional<WrappedBuffer> output;
    try {
      output = this.encode(buf);
    } catch (RuntimeException ex) {
      LOG.debug("Failed to encode frame", ex);
      this.initializedInputResolution = Pair.of(-1, -1);
      return false;
    }
    if (!output.isPresent()) {
      return true;
    }
    return pushBuffer(output.get());

  }

  public Optional<WrappedBuffer> encode(WrappedBuffer buf) {
    try (Resource locked = this.lock.tryLock(10, TimeUnit.SECONDS)) {

      // Frames must carry stream information with a resolution and an AVPixelFormat property, or
      // IllegalArgumentException is thrown.
      StreamInformation streamInformation = buf.getStreamInformation().orElseThrow(IllegalArgumentException::new);
      Pair<Integer, Integer> resolution = streamInformation.getResolution();
      if (!this.initializedInputResolution.equals(resolution)) {
        this.initEncoder(resolution,
            streamInformation.getProperty(AVPixelFormat.class, AVPixelFormat.class).orElseThrow(IllegalArgumentException::new));
      }
      // Queued before encoding, so the metadata is waiting whether this call or a later one
      // returns the output.
      this.metaDataStorage.add(buf);
      final ByteBuf byteBuf = buf.getBufferForRead();
      // The backing array is used directly only when the frame starts at its first byte.
      if (byteBuf.hasArray() && byteBuf.arrayOffset() + byteBuf.readerIndex() == 0) {
        this.encoder.Encode(byteBuf.array());
      } else {
        // Direct or offset buffers are copied out, which also advances their reader index.
        byte[] arr = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(arr);
        this.encoder.Encode(arr);
      }

      int outputSize = (int) this.encoder.GetDataSize();
      // No output means the encoder is still holding frames, and their metadata stays queued.
      if (outputSize < 1) {
        LOG.debug("No output {}", outputSize);
        return Optional.empty();
      }
      // With two frames held, the call for frame 3 returns frame 1 together with frame 1's
      // metadata; the diagnostic chain links to the current input.
      WrappedBuffer meta = this.metaDataStorage.poll();
      byte[] output = new byte[outputSize];
      this.encoder.Get(output);
      boolean isIFrame = this.encoder.LastWasKey();
      WrappedBuffer encoded;
      if (isIFrame) {
        encoded = WrappedBuffer.wrap(this.extraData, output);
      } else {
        encoded = WrappedBuffer.wrap(output);
      }
      encoded.copyMetadata(meta);
      encoded.linkDiagnosticChain(buf);
      encoded.setIsCleanPoint(isIFrame);
      LOG.trace("Output {} {}", isIFrame, outputSize);
      return Optional.of(encoded);
    }
  }

  /**
   * A frame whose pixel format differs from the one given at construction fails the precondition
   * with IllegalArgumentException.
   */
  private void initEncoder(Pair<Integer, Integer> resolution, AVPixelFormat pixFmt) {
    try (Resource locked = this.lock.tryLock(10, TimeUnit.SECONDS)) {
      CodecOptions options = new CodecOptions();
      options.setWidth(new NullableInt(resolution.getLeft()));
      options.setHeight(new NullableInt(resolution.getRight()));

      Preconditions.checkArgument(this.pixFmt == pixFmt);
      int timeBaseDen = 100000;
      // A framerate divisible by 3 gets 90000, for example 30 fps; others such as 25 or 29.97 get
      // 100000.
      if (this.framerate % 3 == 0) {
        timeBaseDen = 90000;
      }

      // one time base unit spans two frame intervals
      int timeBaseNum = (int) (timeBaseDen / this.framerate * 2);
      options.setTime_base_den(new NullableInt(timeBaseDen));
      options.setTime_base_num(new NullableInt(timeBaseNum));
      // Converts megabits to bits, so 1.0 becomes 1,000,000; the int cast saturates above about
      // 2147 Mb/s.
      int bitRate = (int) (megaBitsPerSecond * 1000000);
      options.setBit_rate(new NullableInt(bitRate));

      options.setRefs(new NullableInt(1));
      // Half the framerate, truncated: 30 gives 15, 29.97 gives 14, the 2.0 fps probe gives 1.
      options.setDelay(new NullableInt((int) (framerate / 2)));
      // Any name other than the two hardware ones, "mpeg4" included, falls through to the MPEG-4
      // codec ID.
      switch (this.encoderName) {
        case VideoEncoder.H264_INTEL:
          options.setCodecID(new NullableAVCodecID(AVCodecID.AV_CODEC_ID_H264));
          break;
        case VideoEncoder.H264_NVIDIA:
          options.setCodecID(new NullableAVCodecID(AVCodecID.AV_CODEC_ID_H264));
          // set an encoding speed
          options.setPreset(new NullableXString(new XString("fast")));
          // Halves the requested rate, so 1 Mb/s becomes 500,000 bits per second.
          options.setBit_rate(new NullableInt(bitRate / 2));
          break;
        case MPEG4_ENCODER:
        default:
          options.setCodecID(new NullableAVCodecID(AVCodecID.AV_CODEC_ID_MPEG4));
          break;

      }

      // Any previous native encoder is released before it is replaced on a resolution change or
      // after a failure, and the metadata queued for its pending output is dropped with it.
      this.metaDataStorage.clear();
      if (this.encoder != null) {
        this.encoder.delete();
      }

      this.encoder = new H264Encoder(options, this.encoderName, pixFmt, false, 1);
      // The header is read right after construction, so key frames always carry the header of the
      // encoder that produced them.
      this.extraData = new byte[(int) this.encoder.GetExtraDataSize()];
      this.encoder.GetExtraData(this.extraData);
      initializedInputResolution = resolution;
      this.initialized.countDown();
    }
  }

  /**
   * Synchronizes on the object monitor rather than the AdvancedLock, destroying the lock before
   * freeing the native encoder.
   */
  @Override
  public synchronized void stop() {
    this.lock.destroy();
    if (this.encoder != null) {
      this.encoder.delete();
      this.encoder = null;
    }
  }

  /**
   * Lets try-with-resources and the probe's cleanup release native encoders through stop.
   */
  @Override
  public void close() {
    stop();
  }

  /**
   * Waits only for the first initialization. A timeout raises TimeoutException, and interruption
   * propagates.
   */
  public void waitForInitialization(int time, TimeUnit unit) throws InterruptedException, TimeoutException {
    if (!this.initialized.await(time, unit)) {
      throw new TimeoutException();
    }
  }

  public AVPixelFormat getInputPixelFormat() {
    return this.pixFmt;
  }

  public MediaType getMediaType() {
    // Only the "mpeg4" name reports MPEG-4; every other name reports H.264.
    return MPEG4_ENCODER.equals(this.encoderName) ? MediaTypes.MPEG4 : MediaTypes.H264;
  }

  /**
   * Deleting the encoder discards any frames it still holds; the reset resolution makes the next
   * encode build a fresh one.
   */
  public void flushBufferedData() {
    try (Resource locked = this.lock.tryLock(6, TimeUnit.SECONDS)) {
      this.metaDataStorage.clear();
      if (this.encoder != null) {
        this.encoder.delete();
        this.encoder = null;
      }
      this.initializedInputResolution =
          Pair.of(-1, -1);
    }
  }
}
