package com.meldavik.stargate.media.util;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for encoding images as JPEG through ImageIO; not instantiable.
 */
public class ImageUtils {

  private static final String JPEG_METADATA_FORMAT = "javax_imageio_jpeg_image_1.0";
  private static final Logger LOG = LoggerFactory.getLogger(ImageUtils.class);

  private ImageUtils() {
    // Utility Class
  }

  /**
   * Encodes a buffered image as a JPEG
   *
   * @param sourceImage
   *          The image to encode
   * @param compressionQuality
   *          (0.0 - 1.0) where 1 is highest quality
   * @return The encoded image
   * @throws IOException
   */
  public static WrappedBuffer encodeBufferedImageAsJpeg(BufferedImage sourceImage, float compressionQuality)
      throws IOException {
    // An empty list skips the COM-marker branch, so the writer's default metadata is used
    // unchanged.
    return encodeBufferedImageAsJpeg(sourceImage, compressionQuality, Collections.<String>emptyList());
  }

  /**
   * Encodes a buffered image as a JPEG
   *
   * @param sourceImage
   *          The image to encode
   * @param compressionQuality
   *          (0.0 - 1.0) where 1 is highest quality
   * @param comments
   *          The comments to put in the COM field of the JPEG
   * @return The encoded image
   * @throws IOException
   */
  public static WrappedBuffer encodeBufferedImageAsJpeg(BufferedImage sourceImage, float compressionQuality,
      List<String> comments) throws IOException {
    Preconditions.checkNotNull(sourceImage);
    Preconditions.checkNotNull(comments);
    final Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
    // Takes the first registered JPEG writer; throws NoSuchElementException if none is registered.
    final ImageWriter writer = it.next();
    final ImageWriteParam writeParam = writer.getDefaultWriteParam();
    // Metadata is built for the image's own type. TYPE_CUSTOM images throw
    // IllegalArgumentException here.
    final ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromBufferedImageType(sourceImage.getType());
    final IIOMetadata metadata = writer.getDefaultImageMetadata(imageType, writeParam);
    // The native JPEG tree holds a markerSequence node, which is where a COM marker lives.
    final IIOMetadataNode rootNode = (IIOMetadataNode) metadata.getAsTree(JPEG_METADATA_FORMAT);
    if (!comments.isEmpty()) {
      final NodeList comNL = rootNode.getElementsByTagName("com");
      IIOMetadataNode comNode;
      // The default tree usually has no com node, so one is inserted as the first child of
      // markerSequence. If com nodes already exist, only the first one is reused.
      if (comNL.getLength() == 0) {
        LOG.debug("Com node not present, adding it");
        comNode = new IIOMetadataNode("com");
        final Node markerSequenceNode = rootNode.getElementsByTagName("markerSequence").item(0);
        markerSequenceNode.insertBefore(comNode, markerSequenceNode.getFirstChild());
      }
      else {
        LOG.debug("Com node present, not adding it");
        comNode = (IIOMetadataNode) comNL.item(0);
      }
      // Comments are joined with newlines, e.g. ["a", "b"] becomes the bytes of "a\nb". Characters
      // outside Latin-1 are encoded as '?'.
      comNode.setUserObject(Joiner.on("\n").join(comments).getBytes(StandardCharsets.ISO_8859_1));
      // getAsTree returns a copy, so the edited tree must be pushed back or the comment is lost.
      metadata.setFromTree(JPEG_METADATA_FORMAT, rootNode);
    }
    // The quality is only honoured in explicit mode, and setting it before this throws
    // IllegalStateException. Values outside 0.0 to 1.0 throw IllegalArgumentException.
    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    writeParam.setCompressionQuality(compressionQuality);
    try {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
          MemoryCacheImageOutputStream imageStream = new MemoryCacheImageOutputStream(baos)) {
        writer.setOutput(imageStream);
        writer.write(null, new IIOImage(sourceImage, null, metadata), writeParam);
        // The image stream caches what the writer wrote; flushing hands it all to baos.
        imageStream.flush();
        return WrappedBuffer.wrap(Unpooled.wrappedBuffer(baos.toByteArray()));
      }
    } finally {
      // Runs whether or not encoding fails, so the writer is never reused; each call fetches its
      // own.
      writer.dispose();
    }
  }

}
