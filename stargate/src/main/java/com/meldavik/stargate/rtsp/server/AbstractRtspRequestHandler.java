/*
 * Supplies default handling for pause, set-parameter, record, redirect and announce requests. Each
 * default throws MethodNotAllowedException, which carries a METHOD_NOT_ALLOWED status, so a
 * subclass overrides only the request kinds it actually supports.
 */
package com.meldavik.stargate.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

public abstract class AbstractRtspRequestHandler implements
		IRtspRequestHandler {

	@Override
	public RtspResponse handlePause(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleSetParamenter(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleRecord(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleRedirect(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse handleAnnounce(RtspRequest req) throws Exception {
		throw new MethodNotAllowedException();
	}

}
