package com.meldavik.stargate.media.rtsp.client;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * A failed RTSP client operation: a connection or I/O failure, or an error status from the server.
 */
public class RtspClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public RtspClientException(String msg) {
        super(msg);
    }

    public RtspClientException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * The message is the status, e.g. "401 Unauthorized".
     */
    public RtspClientException(HttpResponseStatus status) {
        super(status.toString());
    }

}
