/*
 * Reports an unsupported request method by fixing the RtspServerException status to
 * METHOD_NOT_ALLOWED. AbstractRtspRequestHandler throws it from each of its default handlers.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

public class MethodNotAllowedException extends RtspServerException {

	private static final long serialVersionUID = 1133799072475587369L;

	public MethodNotAllowedException() {
		super(RtspResponseStatuses.METHOD_NOT_ALLOWED);
	}

	public MethodNotAllowedException(String msg) {
		super(RtspResponseStatuses.METHOD_NOT_ALLOWED, msg);
	}

	public MethodNotAllowedException(Throwable cause) {
		super(RtspResponseStatuses.METHOD_NOT_ALLOWED, cause);
	}

}
