/*
 * An RtspServerException whose status is always Netty's RTSP_VERSION_NOT_SUPPORTED constant,
 * passed up by its only constructor, which takes no arguments.
 */
package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * 505 RTSP Version Not Supported.
 */
public class VersionNotSupportedException extends RtspServerException {

    private static final long serialVersionUID = 1L;

    public VersionNotSupportedException() {
        super(RtspResponseStatuses.RTSP_VERSION_NOT_SUPPORTED);
    }

}
