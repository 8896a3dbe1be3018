/*
 * Reports an unacceptable request header by fixing the RtspServerException status to
 * HEADER_FIELD_NOT_VALID. The three constructors differ only in whether a message or a cause
 * travels with it.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

public class InvalidHeaderFieldException extends RtspServerException {
	private static final long serialVersionUID = -7164719098030009793L;

	public InvalidHeaderFieldException() {
		super(RtspResponseStatuses.HEADER_FIELD_NOT_VALID);
	}

	public InvalidHeaderFieldException(String msg) {
		super(RtspResponseStatuses.HEADER_FIELD_NOT_VALID, msg);
	}

	public InvalidHeaderFieldException(Throwable cause) {
		super(RtspResponseStatuses.HEADER_FIELD_NOT_VALID, cause);
	}
}
