/*
 * Extends the media package's RtspServerException under the same simple name. When no status is
 * given, the no-argument and cause-only constructors default to INTERNAL_SERVER_ERROR.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.http.HttpResponseStatus;

public class RtspServerException extends com.meldavik.stargate.media.rtsp.server.RtspServerException {
	
	private static final long serialVersionUID = -3442874812403557429L;
	
	public RtspServerException() {
		this(HttpResponseStatus.INTERNAL_SERVER_ERROR);
	}
	
	public RtspServerException(HttpResponseStatus status) {
		super(status);
	}

	public RtspServerException(HttpResponseStatus status, String msg) {
		super(status, msg);
	}

	public RtspServerException(HttpResponseStatus status, Throwable cause) {
		super(status, cause);
	}
	
	public RtspServerException(Throwable cause) {
		this(HttpResponseStatus.INTERNAL_SERVER_ERROR, cause);
	}
}
