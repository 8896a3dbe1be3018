/*
 * Declares one handler per RTSP method, each turning a parsed request into the response to send or
 * throwing.
 */
package com.meldavik.stargate.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

/**
 * Extends the interface of the same name in the media package, so implementers must provide its
 * methods as well.
 */
public interface IRtspRequestHandler extends com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler {
	public RtspResponse handleOptions(RtspRequest req) throws Exception;
	public RtspResponse handleDescribe(RtspRequest req) throws Exception;
	public RtspResponse handleSetup(RtspRequest req) throws Exception;
	public RtspResponse handlePlay(RtspRequest req) throws Exception;
	public RtspResponse handlePause(RtspRequest req) throws Exception;
	public RtspResponse handleTeardown(RtspRequest req) throws Exception;
	public RtspResponse handleGetParameter(RtspRequest req) throws Exception;
	public RtspResponse handleSetParamenter(RtspRequest req) throws Exception;
	public RtspResponse handleRecord(RtspRequest req) throws Exception;
	public RtspResponse handleRedirect(RtspRequest req) throws Exception;
	public RtspResponse handleAnnounce(RtspRequest req) throws Exception;
}
