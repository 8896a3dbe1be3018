/*
 * An RtspServerException whose status is always Netty's 454 SESSION_NOT_FOUND constant, set by its
 * argument-free constructor.
 */
package com.meldavik.stargate.media.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * 454 Session Not Found.
 */
public class SessionNotFoundException extends RtspServerException {

    private static final long serialVersionUID = 1L;

    public SessionNotFoundException() {
        super(RtspResponseStatuses.SESSION_NOT_FOUND);
    }

}
