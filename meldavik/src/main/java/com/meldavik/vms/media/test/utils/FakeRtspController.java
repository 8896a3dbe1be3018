/*
 * Answers RTSP requests as a minimal fake server for tests. OPTIONS, DESCRIBE, SETUP, PLAY,
 * TEARDOWN and GET_PARAMETER each first require a CSeq header, else they return 400, and the
 * remaining methods throw MethodNotAllowedException. SETUP builds a pipeline and adds it to the
 * shared pipelines list, PLAY starts every pipeline in it, and TEARDOWN or cleanup stops and
 * empties it. SETUP must therefore come before PLAY, or PLAY has nothing to send.
 */
package com.meldavik.vms.media.test.utils;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.transmission.NettySender;
import com.meldavik.stargate.media.pipeline.transmission.UdpSink;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtp.RtpPayloadType;
import com.meldavik.stargate.media.rtp.RtpVersion;
import com.meldavik.stargate.media.rtsp.RtspException;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.stargate.rtsp.server.MethodNotAllowedException;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;
import com.meldavik.stargate.media.rtsp.server.SessionNotFoundException;
import com.meldavik.stargate.media.util.Validators;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic RTSP controller which will fake sending an RTP packet. Used for testing without NSM
 *
 */
public class FakeRtspController implements IRtspRequestHandler {

  private static final String CSEQ_HEADER_NAME = "CSeq";
  private static final Logger LOG = LoggerFactory.getLogger(FakeRtspController.class);

  /**
   * Filled by setupPipeline, started by handlePlay, and stopped and cleared by handleTeardown and
   * cleanup. One entry is added per accepted SETUP.
   */
  protected final List<Pipeline> pipelines = new ArrayList<>();
  protected final MediaType mediaType;
  protected final int port;
  /**
   * The one transport this fake accepts. SETUP compares the client's type with it, echoes it as
   * the Transport header, and takes the fake packet's SSRC from it.
   */
  protected final TransportParameters streamingParameters;

  public FakeRtspController(int port, TransportParameters streamingParameters, MediaType mediaType) {
    // A port that fails Validators.isValidPort raises IllegalArgumentException. The port is used
    // only to build DESCRIBE content-base URLs.
    Preconditions.checkArgument(Validators.isValidPort(port));
    this.port = port;
    this.streamingParameters = streamingParameters;
    this.mediaType = mediaType;
  }

  @Override
  public RtspResponse handleOptions(RtspRequest request) {
    LOG.info("Faker handling OPTIONS");
    Preconditions.checkArgument(request != null);
    if (!request.getHeader(CSEQ_HEADER_NAME).isPresent()) {
      return new RtspResponseBuilder(RtspResponseStatuses.BAD_REQUEST).result();
    }
    // The Public header lists exactly the methods this class answers instead of throwing.
    return new RtspResponseBuilder(RtspResponseStatuses.OK)
        .setPublic("OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, GET_PARAMETER").result();
  }

  @Override
  public RtspResponse handleDescribe(RtspRequest request) {
    LOG.info("Faker handling DESCRIBE");
    Preconditions.checkArgument(request != null);
    if (!request.getHeader(CSEQ_HEADER_NAME).isPresent()) {
      return new RtspResponseBuilder(RtspResponseStatuses.BAD_REQUEST).result();
    }
    RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.OK).result();
    // A multicast transport gets the stream1m base and multicast SDP; every other transport gets
    // stream1 and unicast SDP.
    if (streamingParameters.getTransportType().equals(TransportTypeEnum.UDP_MULTICAST)) {
      response.setContentBase(String.format("rtsp://127.0.0.1:%d/stream1m/", port));
      response.setContent(RtspTestUtils.createMulticastSdp(mediaType.subtype()));
    }
    else {
      response.setContentBase(String.format("rtsp://127.0.0.1:%d/stream1/", port));
      response.setContent(RtspTestUtils.createUnicastSdp(mediaType.subtype()));
    }
    return response;
  }

  @Override
  public RtspResponse handleSetup(RtspRequest request) {
    LOG.info("Faker handling SETUP");
    Preconditions.checkArgument(request != null);
    if (!request.getHeader(CSEQ_HEADER_NAME).isPresent()) {
      return new RtspResponseBuilder(RtspResponseStatuses.BAD_REQUEST).result();
    }
    Optional<Session> sessionOpt = request.getSession();
    // An existing session keeps its id, otherwise a random UUID becomes the new session id.
    String sessionId = sessionOpt.isPresent()
        ? sessionOpt.get().id()
        : UUID.randomUUID().toString();
    // The Transport header must be present, because get on an empty Optional throws
    // NoSuchElementException.
    TransportParameters tp = TransportParameters.parse(request.getTransport().get());
    // Only the transport type is compared. For example, a client asking for UDP unicast while the
    // fake streams interleaved gets 461 Unsupported Transport through the thrown exception. On a
    // match, the reply carries the server's parameters rather than the client's.
    if (tp.getTransportType().equals(streamingParameters.getTransportType())) {
      setupPipeline(request);
      return new RtspResponseBuilder(RtspResponseStatuses.OK).session(sessionId)
          .transport(streamingParameters.toString()).result();
    }
    throw new RtspServerException(RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
  }

  protected void setupPipeline(RtspRequest request) {
    TransportParameters tp = TransportParameters.parse(request.getTransport().get());
    // The source sends one RTP packet when started: version 2, marker set, dynamic payload type
    // and payload bytes 1, 2, 3. The SSRC is the configured one, or 123 when absent, and a
    // non-numeric SSRC makes parseInt throw.
    Pipeline.Builder builder = Pipeline.builder().source(new AbstractSource() {

      @Override
      public void start() {
        WrappedBuffer buf = WrappedBuffer.allocateBuffer(1024);
        RtpPacket pkt = RtpPacket.builder()
            .marker(true)
            .ssrc(Integer.parseInt(streamingParameters.getSsrc().orElse("123")))
            .version(RtpVersion.V2)
            .payload(Unpooled.wrappedBuffer(new byte[] {
                1, 2, 3
            }))
            .payloadType(RtpPayloadType.DYNAMIC)
            .build();
        buf.getBufferForWrite().writeBytes(RtpPacket.encode(pkt, 1536));
        pushBuffer(buf);
      }
    });
    switch (tp.getTransportType()) {
      case UDP_UNICAST:
        try {
          builder.sink(new UdpSink(tp.getDestination().orElse("127.0.0.1"), tp.getClientPorts().get().getLeft()));
        } catch (IOException e) {
          LOG.warn("Auto-generated catch caught:", e);
          // The IOException is rethrown as an RtspServerException so the server can answer with an
          // error.
          throw new RtspServerException(e);
        }
        break;
      case RTSP_INTERLEAVED:
        try {
          // For interleaved transport the packet is written back over the request's own Netty
          // channel, using channel argument 1.
          builder.sink(new NettySender(request.getAttribute(ServerRequestAttrs.CHANNEL, Channel.class).get(), 1));
        } catch (RtspException e) {
          LOG.warn("Auto-generated catch caught:", e);
          throw new RtspServerException(e);
        }
        break;
      default:
        // Other transport types only log an error, and the builder gets no sink from this switch.
        LOG.error("Got unsupported transport for faking: {}", tp.getTransportType());
        break;
    }
    pipelines.add(builder.build());
  }

  @Override
  public RtspResponse handlePlay(RtspRequest request) {
    LOG.info("Faker handling PLAY");
    Preconditions.checkArgument(request != null);
    if (!request.getHeader(CSEQ_HEADER_NAME).isPresent()) {
      return new RtspResponseBuilder(RtspResponseStatuses.BAD_REQUEST).result();
    }
    Optional<Session> sessionOpt = request.getSession();
    // PLAY without a session throws SessionNotFoundException before anything is started.
    if (!sessionOpt.isPresent()) {
      throw new SessionNotFoundException();
    }
    // Every pipeline from every SETUP starts, whatever session it belonged to.
    for (Pipeline sender : pipelines) {
      LOG.info("Sending some fake data");
      sender.start();
    }
    return new RtspResponseBuilder(RtspResponseStatuses.OK).session(sessionOpt.get().id()).result();
  }

  @Override
  public RtspResponse handleTeardown(RtspRequest request) {
    LOG.info("Faker handling TEARDOWN");
    Preconditions.checkArgument(request != null);
    if (!request.getHeader(CSEQ_HEADER_NAME).isPresent()) {
      return new RtspResponseBuilder(RtspResponseStatuses.BAD_REQUEST).result();
    }
    // Once the list is cleared, a later PLAY starts nothing until another SETUP adds a pipeline.
    for (Pipeline pipe : pipelines) {
      pipe.stop();
    }
    pipelines.clear();
    return new RtspResponseBuilder(RtspResponseStatuses.OK).result();
  }

  @Override
  public RtspResponse handleGetParameter(RtspRequest request) {
    LOG.info("Faker handling GET_PARAMETER");
    Preconditions.checkArgument(request != null);
    if (!request.getHeader(CSEQ_HEADER_NAME).isPresent()) {
      return new RtspResponseBuilder(RtspResponseStatuses.BAD_REQUEST).result();
    }
    RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.OK).result();
    Optional<Session> sessionOpt = request.getSession();
    if (sessionOpt.isPresent()) {
      // The session id is echoed only when the request carried one. The reply is 200 either way.
      response.setSession(sessionOpt.get().id());
    }
    return response;
  }

  /**
   * SET_PARAMETER, PAUSE, RECORD, REDIRECT and ANNOUNCE are all refused by throwing.
   */
  @Override
  public RtspResponse handleSetParamenter(RtspRequest request) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handlePause(RtspRequest request) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handleRecord(RtspRequest request) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handleRedirect(RtspRequest request) {
    throw new MethodNotAllowedException();
  }

  @Override
  public RtspResponse handleAnnounce(RtspRequest request) {
    throw new MethodNotAllowedException();
  }

  @Override
  public void shutdown() {
    // Shouldn't be used
  }

  /**
   * Releases the pipelines the same way TEARDOWN does but needs no request, so tests can call it
   * directly.
   */
  public void cleanup() {
    for (Pipeline pipe : pipelines) {
      pipe.stop();
    }
    pipelines.clear();
  }

}
