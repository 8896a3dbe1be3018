/*
 * Specialises the fake RTSP controller so that it streams captured packets, where its parent sends
 * a single synthetic RTP packet. Its transport is fixed to RTSP interleaved on channels 1 and 2.
 * SETUP therefore accepts only interleaved requests, and the pcap pipeline's sink writes back over
 * the client's own connection. DESCRIBE answers with SDP that has no audio.
 */
package com.meldavik.vms.media.test.utils;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.transmission.NettySender;
import com.meldavik.stargate.media.rtsp.RtspException;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;

import io.netty.channel.Channel;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeNsmRtspServer extends FakeRtspController {

  private static final Logger LOG = LoggerFactory.getLogger(FakeNsmRtspServer.class);

  /**
   * These parameters are passed to the parent and are also read directly by handleDescribe here,
   * because both refer to this static field.
   */
  private static final TransportParameters streamingParameters = TransportParameters.builder()
      .transportType(TransportTypeEnum.RTSP_INTERLEAVED)
      .interleavedChannels(Pair.of(1, 2))
      .build();

  public FakeNsmRtspServer(int port, MediaType mediaType) {
    super(port, streamingParameters, mediaType);
  }

  @Override
  protected void setupPipeline(RtspRequest request) {
    LOG.info("Faking an NSM streaming!");
    Pipeline.Builder builder = Pipeline.builder();
    // The pcap source is chosen by the media type given at construction, so the packets replayed
    // match the SDP subtype that DESCRIBE advertises.
    builder.source(PcapSource.newSourceForType(mediaType));
    try {
      // The sink is the Netty channel stored on the request, so packets travel over the same RTSP
      // connection with channel argument 1.
      builder.sink(new NettySender(request.getAttribute(ServerRequestAttrs.CHANNEL, Channel.class).get(), 1));
    } catch (RtspException e) {
      LOG.warn("Auto-generated catch caught:", e);
    }
    pipelines.add(builder.build());
  }

  /**
   * Unlike the parent, this override does not reject requests that lack a CSeq header.
   */
  @Override
  public RtspResponse handleDescribe(RtspRequest request) {
    LOG.info("Faker handling DESCRIBE");
    RtspResponse response = new RtspResponseBuilder(RtspResponseStatuses.OK).result();
    if (streamingParameters.getTransportType().equals(TransportTypeEnum.UDP_MULTICAST)) {
      response.setContentBase(String.format("rtsp://127.0.0.1:%d/stream1m/", port));
      response.setContent(RtspTestUtils.createMulticastSdpWithoutAudio(mediaType.subtype()));
    }
    else {
      response.setContentBase(String.format("rtsp://127.0.0.1:%d/stream1/", port));
      response.setContent(RtspTestUtils.createUnicastSdpWithoutAudio(mediaType.subtype()));
    }
    return response;
  }

}
