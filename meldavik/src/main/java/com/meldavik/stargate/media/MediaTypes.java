package com.meldavik.stargate.media;

import com.google.common.net.MediaType;

/**
 * The media types the library streams, named after their RTP encoding names (RFC 6184, RFC 3016,
 * RFC 2435, RFC 3551). {@link MediaType} lowercases the subtype, so H264 reads "video/h264".
 */
public final class MediaTypes {
    public static final MediaType H264 = MediaType.create("video", "H264");
    public static final MediaType MPEG4 = MediaType.create("video", "MP4V-ES");
    public static final MediaType MJPEG = MediaType.create("video", "JPEG");

    public static final MediaType PCMU = MediaType.create("audio", "PCMU");
    public static final MediaType PCMA = MediaType.create("audio", "PCMA");
    public static final MediaType L16 = MediaType.create("audio", "L16");

    private MediaTypes() {
        // constants only
    }
}
