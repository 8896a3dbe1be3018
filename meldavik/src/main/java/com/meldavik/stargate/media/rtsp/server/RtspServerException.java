/*
 * Unchecked exception that carries the status for an error response, 500 unless a constructor sets
 * another; generate() turns it into a response whose text body is the exception message.
 */
package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;

import io.netty.handler.codec.http.HttpResponseStatus;

public class RtspServerException extends RuntimeException {

  private static final long serialVersionUID = -3442874812403557429L;

  private HttpResponseStatus status = HttpResponseStatus.INTERNAL_SERVER_ERROR;

  public RtspServerException(String msg) {
    super(msg);
  }

  public RtspServerException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public RtspServerException() {
    this(HttpResponseStatus.INTERNAL_SERVER_ERROR);
  }
  /**
   * The message is the reason phrase, so new RtspServerException(NOT_FOUND).generate() gives a 404
   * response with the body Not Found.
   */
  public RtspServerException(HttpResponseStatus status) {
    super(status.reasonPhrase());
    this.status = status;
  }

  public RtspServerException(HttpResponseStatus status, String msg) {
    super(msg);
    this.status = status;
  }

  /**
   * super(cause) sets the message to cause.toString(), so wrapping an IllegalStateException("x")
   * yields the body java.lang.IllegalStateException: x.
   */
  public RtspServerException(HttpResponseStatus status, Throwable cause) {
    super(cause);
    this.status = status;
  }

  public RtspServerException(HttpResponseStatus status, String msg, Throwable cause) {
    super(msg, cause);
    this.status = status;
  }

  public RtspServerException(Throwable cause) {
    this(HttpResponseStatus.INTERNAL_SERVER_ERROR, cause);
  }

  public RtspResponse generate() {
    return new RtspResponseBuilder(status).text(getLocalizedMessage()).result();
  }

  public HttpResponseStatus getStatus() {
    return status;
  }
  
}
