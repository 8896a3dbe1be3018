/*
 * Acts as one IRtspRequestHandler over a changing set of SelectiveRtspHandler services, forwarding
 * each call to the first bound handler whose handles() accepts the request. The delegate is looked
 * up again on every call, so beforeHandle and the later handle call for the same request each
 * evaluate handles() on their own. Exceptions from a delegate pass through that delegate's
 * filterThrownException, and shutdown() is forwarded to every bound handler.
 */
package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(property = "container=true")
public class SelectiveHandlerContainer implements IRtspRequestHandler {

  private static final Logger LOG = LoggerFactory.getLogger(SelectiveHandlerContainer.class);

  /**
   * A concurrent set lets OSGi bind and unbind handlers while pool threads iterate over it. Its
   * iteration order is not binding order, so when several handlers accept one request,
   * registration order does not decide which one serves it.
   */
  private Set<SelectiveRtspHandler> handlers =
      Collections.newSetFromMap(new ConcurrentHashMap<SelectiveRtspHandler, Boolean>());

  /**
   * DYNAMIC policy means binding and unbinding happen while the component stays active, and
   * AT_LEAST_ONE keeps it unsatisfied until a handler exists.
   */
  @Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE, policy = ReferencePolicy.DYNAMIC)
  public void bindSelectiveHandler(SelectiveRtspHandler handler) {
    handlers.add(handler);
  }

  public void unbindSelectiveHandler(SelectiveRtspHandler handler) {
    handlers.remove(handler);
  }

  private IRtspRequestHandler getDelegate(RtspRequest request) {
    Optional<SelectiveRtspHandler> handlerOpt = handlers.stream().sequential().filter(h -> {
      LOG.trace("Checking handler {} for {}", h.getClass().getSimpleName(), request.uri());
      return h.handles(request);
    })
        .findFirst();

    if (handlerOpt.isPresent()) {
      LOG.trace("Selected handler {} for {}", handlerOpt.get().getClass().getSimpleName(),
          request.uri());
      return handlerOpt.get();
    }

    LOG.trace("No handler for {}", request.uri());
    // No match becomes a 404, which RtspServerHandler logs at info.
    throw new RtspServerException(RtspResponseStatuses.NOT_FOUND);
  }

  @Override
  public Optional<RtspResponse> beforeHandle(RtspRequest request) throws Exception {
    return getDelegate(request).beforeHandle(request);
  }

  @Override
  public RtspResponse handleAnnounce(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleAnnounce);
  }

  @Override
  public RtspResponse handleDescribe(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleDescribe);
  }

  @Override
  public RtspResponse handleGetParameter(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleGetParameter);
  }

  @Override
  public RtspResponse handleOptions(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleOptions);
  }

  @Override
  public RtspResponse handlePause(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handlePause);
  }

  @Override
  public RtspResponse handlePlay(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handlePlay);
  }

  @Override
  public RtspResponse handleRecord(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleRecord);
  }

  @Override
  public RtspResponse handleRedirect(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleRedirect);
  }

  @Override
  public RtspResponse handleSetParamenter(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleSetParamenter);
  }

  @Override
  public RtspResponse handleSetup(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleSetup);
  }

  @Override
  public RtspResponse handleTeardown(RtspRequest request) throws Exception {
    return doHandle(request, IRtspRequestHandler::handleTeardown);
  }

  /**
   * getDelegate runs outside the try, so a NOT_FOUND from it is not filtered. If the delegate's
   * filter itself throws, that exception is attached to the original as suppressed, and the
   * original is thrown.
   */
  private RtspResponse doHandle(RtspRequest req, HandlerMethod method) throws Exception {
    IRtspRequestHandler handler = getDelegate(req);
    try {
      return method.handle(handler, req);
    } catch (Exception ex) {
      try {
        ex = handler.filterThrownException(req, ex);
      } catch (Exception ex2) {
        ex.addSuppressed(ex2);
      }
      throw ex;
    }
  }

  /**
   * Matches method references such as IRtspRequestHandler::handlePlay, with the handler as first
   * argument, so every handle method shares doHandle.
   */
  interface HandlerMethod {
    RtspResponse handle(IRtspRequestHandler handler, RtspRequest req) throws Exception;
  }

  @Override
  public void shutdown() {
    handlers.forEach(IRtspRequestHandler::shutdown);
  }

}
