package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;

/**
 * The container calls handles() on every request, possibly more than once, so it must give the
 * same answer each time for one request.
 */
public interface SelectiveRtspHandler extends IRtspRequestHandler {

  /**
   * Does the specified {@link SelectiveRtspHandler} handle the given {@link RtspRequest}.
   * 
   * @param request The {@link RtspRequest} requested by the user
   * @return <code>true</code> if this handler should handle the request, else <code>false</code>
   */
  boolean handles(RtspRequest request);

}
