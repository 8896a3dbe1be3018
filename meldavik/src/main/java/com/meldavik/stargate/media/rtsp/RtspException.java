package com.meldavik.stargate.media.rtsp;

/**
 * A checked failure in handling an RTSP message, e.g. a request attribute of an unexpected type.
 */
public class RtspException extends Exception {

    private static final long serialVersionUID = 1L;

    public RtspException(String msg) {
        super(msg);
    }

}
