package com.meldavik.stargate.media.transcode;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AtomicDouble;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes a {@link WrappedBuffer} containing RGB or BGR data into a JPEG image
 */
public class JpegEncoder extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(JpegEncoder.class);
    private static final double ONE_HUNDRED = 100.0;

    /**
     * Quality is stored as a fraction in [0.01, 1.0]. The atomic holder lets setQuality run while
     * another thread encodes, and each encode reads the value once.
     */
    private AtomicDouble quality = new AtomicDouble();
    private AtomicInteger inputImageType = new AtomicInteger();

    /**
     * Create a <code>JpegEncoder</code> which defaults to 100% quality and assumes the input image is in
     * <code>BGR</code> format.
     */
    public JpegEncoder() {
        this(ONE_HUNDRED, BufferedImage.TYPE_3BYTE_BGR);
    }

    /**
     * Create a <code>JpegEncoder</code> with a given quality setting and input image type.
     *
     * @param quality A <code>double</code> between 1.0 and 100.0 specifying the image quality
     * @param inputImageType An <code>int</code> specifying a constant value in the {@link BufferedImage} class for the
     *                       type of input image.
     */
    public JpegEncoder(double quality, int inputImageType) {
        LOG.debug("Allocating jpeg encoder for Q[{}], imageType[{}]", quality, inputImageType);
        setQuality(quality);
        setInputImageType(inputImageType);
    }

    /**
     * Set the desired JPEG quality level
     *
     * @param quality value between 1.0 (lowest quality) and 100.0 (highest quality)
     */
    public void setQuality(double quality) {
        // Double.compare ranks NaN above every number, so NaN fails the upper-bound check and is
        // rejected.
        Preconditions.checkArgument(Double.compare(quality, 1.0) >= 0 &&
                Double.compare(quality, ONE_HUNDRED) <= 0,
                "JPEG quality value must be in the range [1.0, 100.0]");
        // Converts percent to fraction: 75.0 becomes 0.75, which is later passed to the JPEG
        // writer as a float.
        quality = quality / ONE_HUNDRED;
        this.quality.set(quality);
    }

    /**
     * Set the image type of the input buffer
     *
     * @param inputImageType An <code>int</code> specifying a constant value in the {@link BufferedImage} class for the
     *                       type of input image.
     */
    public void setInputImageType(int inputImageType) {
        this.inputImageType.set(inputImageType);
    }

    /**
     * Encode the given {@link WrappedBuffer} into a JPEG image which will be available as a byte array in the
     * <code>WrappedBuffer</code> returned by this method.
     *
     * @param sourceImage the decoded raw image
     * @return a <code>WrappedBuffer</code> containing a JPEG image
     */
    public WrappedBuffer encode(WrappedBuffer sourceImage) {
        return encode(sourceImage, Collections.emptyList());
    }

    /**
     * Encode the given {@link WrappedBuffer} into a JPEG image which will be available as a byte array in the
     * <code>WrappedBuffer</code> returned by this method.
     *
     * @param sourceImage the decoded raw image
     * @param comments a <code>List</code> of comments to be written into the JPEG image
     * @return a <code>WrappedBuffer</code> containing a JPEG image
     */
    public WrappedBuffer encode(WrappedBuffer sourceImage, List<String> comments) {
        Preconditions.checkNotNull(sourceImage);
        Preconditions.checkNotNull(comments);

        // The buffer must carry stream information, since get() throws when it is absent. The
        // resolution pair is read as (width, height).
        StreamInformation info = sourceImage.getStreamInformation().get();
        int width = info.getResolution().getLeft();
        int height = info.getResolution().getRight();
        // The whole backing array is treated as pixel data starting at index 0. For TYPE_3BYTE_BGR
        // a 640x480 frame needs at least 640 * 480 * 3 = 921,600 bytes.
        byte[] imageBytes = sourceImage.getBufferForRead().array();

        // The image type decides the sample model, which must match the byte layout of the input,
        // for example BGR against RGB ordering.
        BufferedImage sourceBufferedImage = new BufferedImage(width, height, inputImageType.get());
        Raster raster = Raster.createRaster(
                sourceBufferedImage.getSampleModel(),
                new DataBufferByte(imageBytes, imageBytes.length),
                null);
        sourceBufferedImage.setData(raster);

        try {
            WrappedBuffer encodedImage = ImageUtils.encodeBufferedImageAsJpeg(sourceBufferedImage,
                    (float) quality.get(), comments);
            LOG.debug("Encoded JPEG image size: {}", encodedImage.getBufferForRead().readableBytes());

            return encodedImage;
        }
        catch (IOException iex) {
            // The checked exception is wrapped so that encode and writeBuffer keep signatures
            // without checked exceptions.
            throw new RuntimeException(iex);
        }
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return pushBuffer(encode(buf));
    }
}
