package com.meldavik.stargate.media.rtsp.netty;

import com.meldavik.stargate.media.rtsp.RtspMessage;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.net.URI;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspResponseDecoder extends RtspObjectDecoder {

  private static final Logger LOG = LoggerFactory.getLogger(RtspResponseDecoder.class);

  @Override
  protected RtspMessage createMessage(String[] initialLine) {
    LOG.trace("Creating message from {}", Arrays.toString(initialLine));
    // Status lines start with the protocol token and split as version, code, reason, e.g.
    // "RTSP/1.0 200 OK". Any other line is read as a request line of method, URI and version. A
    // non-numeric code makes parseInt throw NumberFormatException.
    if (initialLine[0].startsWith("RTSP")) {
      HttpResponseStatus status = RtspResponseStatuses
          .valueOf(Integer.parseInt(initialLine[1]));
      return new RtspResponseBuilder(status)
          .version(RtspVersions.valueOf(initialLine[0]))
          .result();
    }
    return new RtspRequest(RtspMethods.valueOf(initialLine[0]), URI.create(initialLine[1]),
        RtspVersions.valueOf(initialLine[2]));
  }

  @Override
  protected RtspMessage createInvalidMessage() {
    // A line that cannot be parsed still yields a response message, carrying UNKNOWN_STATUS.
    return new RtspResponseBuilder(UNKNOWN_STATUS).result();
  }

}
