/*
 * Wraps a native scaler as a pipeline transform that converts each raw frame to a set output
 * resolution and pixel format and pushes the result downstream. The output settings come from the
 * constructor or setOutputResolutionAndFormat. The input size and format are read from the first
 * buffer given to scale, which also resolves any zero output dimension against that input.
 * Configuration, scaling and reads of the output resolution all run under one lock, and stop
 * releases the lock and the native scaler.
 */
package com.meldavik.stargate.media.transcode;

import com.google.common.base.Preconditions;
import com.meldavik.javkit.AVKit;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.AdvancedLock;

import io.netty.buffer.Unpooled;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scaler extends AbstractTransform {
    static {
        // Runs once when the class loads, before any native scaler is constructed.
        AVKit.Initialize();
    }

    private static final Logger LOG =  LoggerFactory.getLogger(Scaler.class);

    /**
     * Native object that stop deletes and sets to null, after which each lock-guarded method fails
     * its null check.
     */
    private com.meldavik.javkit.Scaler scaler = null;
    /**
     * Byte length of one scaled frame as reported by the native scaler for the current output
     * settings; scale allocates exactly this many bytes per frame.
     */
    private int outputSize;
    /**
     * Set once the input dimensions and format have been read from the first buffer and never
     * cleared, so later buffers with another size or format are not re-read.
     */
    private boolean initialized;
    private StreamInformation outputInformation;
    private AdvancedLock lock = new AdvancedLock();

    public Scaler(int outputWidth, int outputHeight, AVPixelFormat outputPixFmt) {
        scaler = new com.meldavik.javkit.Scaler();
        setOutputResolutionAndFormat(outputWidth, outputHeight, outputPixFmt);
    }

    public void setOutputResolutionAndFormat(int width, int height, AVPixelFormat outputPixFmt) {
        try (Resource r = lock.tryLock(10, TimeUnit.SECONDS)) {
            Preconditions.checkNotNull(scaler);
            // Zero is accepted here: a zero width or height is resolved from the input's aspect
            // ratio on the first call to scale.
            Preconditions.checkArgument(width >= 0, "Invalid width, must be >= 0");
            Preconditions.checkArgument(height >= 0, "Invalid height, must be >= 0");

            scaler.SetOutputWidth(width);
            scaler.SetOutputHeight(height);
            scaler.SetOutputPixelFormat(outputPixFmt);
            outputSize = (int) scaler.GetOutputSize();

            outputInformation = StreamInformation.builder()
                    .resolution(width, height)
                    .property(AVPixelFormat.class, outputPixFmt)
                    .build();

            LOG.debug("Set scaler to output {}x{}, size {}, with format {}", width, height, outputSize, outputPixFmt);
        }
    }

    public Pair<Integer, Integer> getOutputResolution() {
        try (Resource r = lock.tryLock(10, TimeUnit.SECONDS)) {
            return outputInformation.getResolution();
        }
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return pushBuffer(scale(buf));
    }

    public WrappedBuffer scale(WrappedBuffer input) {
        try (Resource r = lock.tryLock(10, TimeUnit.SECONDS)) {
            // Attempt to initialize if not already initialized.
            Preconditions.checkNotNull(scaler);
            if (!initialized) {
                StreamInformation info = input.getStreamInformation().get();
                Pair<Integer, Integer> resolution = info.getResolution();
                int inputWidth = resolution.getLeft();
                scaler.SetInputWidth(inputWidth);
                int inputHeight = resolution.getRight();
                scaler.SetInputHeight(inputHeight);
                AVPixelFormat inputPixFmt = info.getProperty(AVPixelFormat.class, AVPixelFormat.class).get();
                scaler.SetInputPixelFormat(inputPixFmt);

                Pair<Integer, Integer> outRes = outputInformation.getResolution();
                AVPixelFormat outputPixFmt = outputInformation.getProperty(AVPixelFormat.class, AVPixelFormat.class).get();
                // Example: output 0x480 with a 1920x1080 input gives width 480*1920/1080 = 853
                // after integer truncation, while 0x0 keeps 1920x1080.
                if (outRes.getLeft() == 0 || outRes.getRight() == 0) {
                    int outputWidth = outRes.getLeft();
                    int outputHeight = outRes.getRight();
                    // Inside this branch equal values can only mean both are zero.
                    if (outRes.getLeft() == outRes.getRight()) {
                        outputWidth = inputWidth;
                        outputHeight = inputHeight;
                    } else if (outputWidth == 0) {
                        outputWidth = getScaledWidth(outputHeight, inputWidth, inputHeight);
                    } else {
                        outputHeight = getScaledHeight(outputWidth, inputWidth, inputHeight);
                    }
                    // Rewrites the native settings, outputSize and outputInformation, so the frame
                    // allocated below matches the derived resolution.
                    setOutputResolutionAndFormat(outputWidth, outputHeight, outputPixFmt);
                }

                LOG.debug("Initialized scaler to {} with input format {} and output format {}",
                        resolution, inputPixFmt, outputPixFmt);
                initialized = true;
            }

            byte[] scaled = new byte[outputSize];
            // Reads the input's whole backing array, so the input must be a heap buffer laid out
            // in the input format set above.
            scaler.Scale(input.getBufferForRead().array(), scaled);


            WrappedBuffer output = WrappedBuffer.wrap(Unpooled.wrappedBuffer(scaled));
            // Keeps the input's metadata but replaces its stream information with the output
            // resolution and format.
            output.copyMetadata(input);
            output.setStreamInformation(outputInformation);

            return output;
        }
    }

    @Override
    public synchronized void stop() {
        LOG.debug("Stopping scalar...");
        // Destroys the lock, stops the superclass, then frees the native scaler if one is left and
        // nulls the field so it cannot be freed twice.
        Suppressor.start()
            .doSuppressed(lock::destroy)
            .doSuppressed(() -> super.stop())
            .conditionallyDoSuppressed(scaler != null, () -> {
                scaler.delete();
                scaler = null;
            })
            .finish();
    }

    public static int getScaledHeight(int scaledWidth, int inputWidth, int inputHeight) {
        // Keeps the input aspect ratio with int arithmetic, so the result truncates: width 640 at
        // 1920x1080 gives 640*1080/1920 = 360.
        return scaledWidth * inputHeight / inputWidth;
    }

    public static int getScaledWidth(int scaledHeight, int inputWidth, int inputHeight) {
        return scaledHeight * inputWidth / inputHeight;
    }
}
