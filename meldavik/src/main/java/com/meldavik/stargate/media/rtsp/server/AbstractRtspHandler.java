/*
 * Base for handlers that reject ANNOUNCE, PAUSE, SET_PARAMETER, RECORD and REDIRECT with
 * MethodNotAllowedException, like the interface defaults, but redeclared without throws clauses.
 */
package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.server.MethodNotAllowedException;

public abstract class AbstractRtspHandler implements IRtspRequestHandler {

  /**
   * These overrides declare no checked exceptions, so a subclass that overrides any of these five
   * methods cannot declare throws Exception either.
   */
  @Override
  public RtspResponse handleAnnounce(RtspRequest req) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handlePause(RtspRequest req) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handleSetParamenter(RtspRequest req) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handleRecord(RtspRequest req) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handleRedirect(RtspRequest req) {
    throw new MethodNotAllowedException();
  }

  @Override
  public void shutdown() {}

}
