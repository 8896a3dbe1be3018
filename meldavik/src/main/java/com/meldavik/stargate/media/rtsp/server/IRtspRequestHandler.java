/*
 * Contract for answering RTSP requests one method at a time: every handle method defaults to
 * throwing MethodNotAllowedException, so an implementation overrides only the methods it supports.
 * RtspServerHandler calls beforeHandle first, then the method matching the request, and passes any
 * exception through filterThrownException before it becomes an error response.
 */
package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.server.MethodNotAllowedException;

import java.util.Optional;

public interface IRtspRequestHandler {

  default RtspResponse handleAnnounce(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleDescribe(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleGetParameter(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleOptions(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handlePause(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handlePlay(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleRecord(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleRedirect(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleSetParamenter(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleSetup(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  default RtspResponse handleTeardown(RtspRequest req) throws Exception {
    throw new MethodNotAllowedException();
  }

  /**
   * A present response is sent as it is and the method-specific handler is skipped; empty, the
   * default, lets dispatch continue.
   */
  default Optional<RtspResponse> beforeHandle(RtspRequest request) throws Exception {
    return Optional.empty();
  }

  /**
   * The caller rethrows whatever this returns in place of ex, so an implementation can translate
   * an exception into an RtspServerException with a chosen status; the default keeps ex unchanged.
   */
  default Exception filterThrownException(RtspRequest requestContext, Exception ex) {
    return ex;
  }

  default void shutdown() {}

}
