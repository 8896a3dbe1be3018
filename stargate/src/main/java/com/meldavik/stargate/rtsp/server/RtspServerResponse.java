package com.meldavik.stargate.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspResponse;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

/**
 * The response that ResponseBuilder fills: the library's RtspResponse, 200 OK until a status is
 * set, whose body is stored as text (ResponseBuilder sets its Content-Type).
 */
public class RtspServerResponse extends RtspResponse {

	public RtspServerResponse() {
		super(RtspResponseStatuses.OK);
	}

	public void setBody(Object body) {
		setContent("text/plain", String.valueOf(body));
	}
}
