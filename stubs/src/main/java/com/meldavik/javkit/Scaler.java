// Replacement for the maker's FFmpeg wrapper (com.meldavik.javkit, JAVKit), which no registry serves:
// only what this project calls, handing the work to FFmpeg through org.bytedeco:ffmpeg.
package com.meldavik.javkit;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Converts raw pictures between sizes and pixel formats (swscale, bicubic). Pictures are byte
 * arrays holding their planes packed one after another.
 */
public class Scaler {
    private SwsContext context = null;
    private int inputWidth;
    private int inputHeight;
    private AVPixelFormat inputPixelFormat = AVPixelFormat.AV_PIX_FMT_NONE;
    private int outputWidth;
    private int outputHeight;
    private AVPixelFormat outputPixelFormat = AVPixelFormat.AV_PIX_FMT_NONE;

    public void SetInputWidth(int width) {
        inputWidth = width;
    }

    public void SetInputHeight(int height) {
        inputHeight = height;
    }

    public void SetInputPixelFormat(AVPixelFormat format) {
        inputPixelFormat = format;
    }

    public void SetOutputWidth(int width) {
        outputWidth = width;
    }

    public void SetOutputHeight(int height) {
        outputHeight = height;
    }

    public void SetOutputPixelFormat(AVPixelFormat format) {
        outputPixelFormat = format;
    }

    /** Byte size of one output picture; 0 while a side or the format is not set. */
    public long GetOutputSize() {
        if (outputWidth <= 0 || outputHeight <= 0 || outputPixelFormat == AVPixelFormat.AV_PIX_FMT_NONE) {
            return 0;
        }
        return AVKit.check(avutil.av_image_get_buffer_size(outputPixelFormat.value(), outputWidth, outputHeight, 1), "Output size");
    }

    /** Converts input, one picture of the input size and format, into output. */
    public void Scale(byte[] input, byte[] output) {
        context = swscale.sws_getCachedContext(context, inputWidth, inputHeight, inputPixelFormat.value(),
            outputWidth, outputHeight, outputPixelFormat.value(), swscale.SWS_BICUBIC, null, null, (DoublePointer) null);
        if (context == null || context.isNull()) {
            throw new IllegalStateException("Cannot scale " + inputWidth + "x" + inputHeight + " " + inputPixelFormat
                + " to " + outputWidth + "x" + outputHeight + " " + outputPixelFormat);
        }
        int inSize = AVKit.check(avutil.av_image_get_buffer_size(inputPixelFormat.value(), inputWidth, inputHeight, 1), "Input size");
        int outSize = (int) GetOutputSize();
        try (BytePointer in = new BytePointer(inSize); BytePointer out = new BytePointer(outSize);
             PointerPointer<BytePointer> inData = new PointerPointer<>(4); IntPointer inLines = new IntPointer(4);
             PointerPointer<BytePointer> outData = new PointerPointer<>(4); IntPointer outLines = new IntPointer(4)) {
            in.put(input, 0, inSize);
            avutil.av_image_fill_arrays(inData, inLines, in, inputPixelFormat.value(), inputWidth, inputHeight, 1);
            avutil.av_image_fill_arrays(outData, outLines, out, outputPixelFormat.value(), outputWidth, outputHeight, 1);
            swscale.sws_scale(context, inData, inLines, 0, inputHeight, outData, outLines);
            out.get(output, 0, outSize);
        }
    }

    public void delete() {
        if (context != null) {
            swscale.sws_freeContext(context);
            context = null;
        }
    }
}
