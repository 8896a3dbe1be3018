/*
 * Netty inbound handler that serves each decoded RtspRequest off the event loop. channelRead0
 * validates the request on responseCalculatorPool, tags it with channel attributes and dispatches
 * it through handleRequest to the IRtspRequestHandler. sendResponse then writes either the
 * handler's response or one built from an exception, echoing the request's CSeq when it had one.
 */
package com.meldavik.stargate.media.rtsp.server;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.rtsp.server.InvalidHeaderFieldException;
import com.meldavik.stargate.rtsp.server.MethodNotAllowedException;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspServerHandler extends SimpleChannelInboundHandler<RtspRequest> {

  private static final Logger LOG = LoggerFactory.getLogger(RtspServerHandler.class);

  /**
   * Status codes logged at info rather than warn: 400 to 499, and 502. A 404 for an unmatched URI
   * logs at info; a 500 logs at warn.
   */
  private static final RangeSet<Integer> NORMAL_STATUSES = ImmutableRangeSet.<Integer>builder()
      .add(Range.singleton(502)).add(Range.closedOpen(400, 500)).build();

  private final IRtspRequestHandler handler;
  private final ExecutorService responseCalculatorPool;

  public RtspServerHandler(IRtspRequestHandler handler, ExecutorService responseCalculatorPool) {
    this.handler = Preconditions.checkNotNull(handler);
    this.responseCalculatorPool = Preconditions.checkNotNull(responseCalculatorPool);
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, RtspRequest request) {
    final Channel channel = ctx.channel();

    // Calculate the response on the response calculator pool instead of the event loop
    responseCalculatorPool.execute((RunnableWithCatch) () -> {
      // Read before the try so both catch blocks can still echo the CSeq when the version check
      // fails.
      Optional<String> cseq = request.getCSeq();
      try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 500, "Serving RTSP request %s on %s",
          request.method(), request.uri())) {
        // Both checks run before any attribute is set or the handler is called, so a rejected
        // request never reaches the IRtspRequestHandler.
        if (!cseq.isPresent()) {
          LOG.warn("Request is missing required 'CSeq' header.");
          throw new InvalidHeaderFieldException("Missing CSeq header");
        }

        if (request.version() != RtspVersions.RTSP_1_0) {
          LOG.warn("Received RTSP version '{}', server only supports 1.0", request.version());
          throw new VersionNotSupportedException();
        }

        // Stored on the request so handler code can look up the peer addresses and the Channel
        // itself.
        request.setAttribute(ServerRequestAttrs.LOCAL_ADDRESS, channel.localAddress());
        request.setAttribute(ServerRequestAttrs.REMOTE_ADDRESS, channel.remoteAddress());
        request.setAttribute(ServerRequestAttrs.CHANNEL, channel);

        LOG.trace("Received RTSP request: \n{}", request);

        sendResponse(channel, cseq, handleRequest(request));
      } catch (RtspServerException ex) {
        // NORMAL_STATUSES only chooses the log level; the reply still carries the exception's own
        // status and message.
        if (NORMAL_STATUSES.contains(ex.getStatus().code())) {
          LOG.info("Caught RtspServerException: {}", ex.getStatus(), ex);
        } else {
          LOG.warn("Caught RtspServerException: {}", ex.getStatus(), ex);
        }
        sendResponse(channel, cseq, ex.generate());
      } catch (Throwable ex) {
        LOG.warn("Caught unhandled Exception", ex);
        sendResponse(channel, cseq, new RtspServerException(ex).generate());
      }
    });
  }

  /**
   * beforeHandle can answer the request outright; otherwise the method name picks the handler
   * call, and an unknown name throws MethodNotAllowedException. The catch covers beforeHandle,
   * every handler call and that default case, so filterThrownException sees every Exception raised
   * here.
   */
  private RtspResponse handleRequest(RtspRequest request) throws Exception {
    LOG.debug("Handling request {} on {}", request.methodAsString(), request.uri());
    try {
      Optional<RtspResponse> optionalResponse = handler.beforeHandle(request);
      if (optionalResponse.isPresent()) {
        return optionalResponse.get();
      }
      switch (request.methodAsString()) {
        case "ANNOUNCE":
          return handler.handleAnnounce(request);
        case "DESCRIBE":
          return handler.handleDescribe(request);
        case "GET_PARAMETER":
          return handler.handleGetParameter(request);
        case "OPTIONS":
          return handler.handleOptions(request);
        case "PAUSE":
          return handler.handlePause(request);
        case "PLAY":
          return handler.handlePlay(request);
        case "RECORD":
          return handler.handleRecord(request);
        case "REDIRECT":
          return handler.handleRedirect(request);
        case "SET_PARAMETER":
          return handler.handleSetParamenter(request);
        case "SETUP":
          return handler.handleSetup(request);
        case "TEARDOWN":
          return handler.handleTeardown(request);
        default:
          throw new MethodNotAllowedException();
      }
    } catch (Exception ex) {
      throw handler.filterThrownException(request, ex);
    }
  }

  /**
   * Builds the reply as RTSP/1.0 whatever version the request had, copies res headers, then sets
   * Content-Length from the bytes written, e.g. 12 for a 12-byte body.
   */
  private void sendResponse(Channel channel, Optional<String> cseq, RtspResponse res) {
    FullHttpResponse response =
        new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, res.status());
    response.headers().set(res.headers());

    if (res.hasContent()) {
      response.content().writeBytes(res.getContent());
      HttpUtil.setContentLength(response, response.content().readableBytes());
    }

    // Set after the res headers are copied, so the request's CSeq replaces any CSeq the handler
    // supplied; Server and Date override the same way.
    if (cseq.isPresent()) {
      response.headers().set("CSeq", cseq.get());
    }
    response.headers().set("Server", channel.localAddress());
    response.headers().set("Date", DateTimeUtil.writeDateHeader(DateTime.now()));

    LOG.trace("Sending response to client: \n{}", res);
    // Called from a pool thread; Netty hands the write over to the channel's event loop.
    channel.writeAndFlush(response);
  }

  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) {
    ctx.flush();
  }

  /**
   * Any pipeline exception closes the connection; IOExceptions, such as a peer resetting the
   * connection, are logged only at trace.
   */
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    if (cause instanceof IOException) {
      LOG.trace("IOException while processing RTSP requests", cause);
    } else {
      LOG.warn("Unexpected exception occurred processing RTSP request", cause);
    }
    ctx.close();
  }

}
