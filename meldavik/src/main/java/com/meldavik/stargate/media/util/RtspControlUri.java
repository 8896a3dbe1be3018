package com.meldavik.stargate.media.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;

import java.net.URI;
import java.util.Optional;

/**
 * Simple container for various parameters that can be parsed out of a RTSP URI.
 *
 */
public class RtspControlUri {

  /**
   * Type of control endpoint. Right now only does aggregate and track.
   */
  public enum ControlType {
    AGGREGATE, TRACK
  }

  private final URI controlUri;
  private final Optional<HostAndPort> hostAndPortOpt;
  private final ControlType controlType;
  private final MediaType mediaType;
  private final Optional<SdpRtpMap> rtpMap;
  private final Optional<String> fmtp;

  /**
   * Construct the uri. Only aggregate controls are allowed to not have a media
   * type. This is validated via precondition.
   *
   * @param controlUri
   * @param hostAndPort
   * @param controlType
   * @param mediaType
   * @param rtpMap
   * @param fmtp
   */
  public RtspControlUri(URI controlUri, Optional<HostAndPort> hostAndPort, ControlType controlType, MediaType mediaType,
      SdpRtpMap rtpMap, String fmtp) {
    // These four are required, and null throws NullPointerException. rtpMap and fmtp may be null
    // and become empty Optionals.
    this.controlUri = Preconditions.checkNotNull(controlUri);
    this.controlType = Preconditions.checkNotNull(controlType);
    this.hostAndPortOpt = Preconditions.checkNotNull(hostAndPort);
    // mediaType is never null. Aggregate controls without a media type get ANY_TYPE from the
    // three-argument constructor.
    this.mediaType = Preconditions.checkNotNull(mediaType);
    this.rtpMap = Optional.ofNullable(rtpMap);
    this.fmtp = Optional.ofNullable(fmtp);
  }

  /**
   * No rtpmap or fmtp, so both getters return empty Optionals.
   */
  public RtspControlUri(URI controlUri, Optional<HostAndPort> hostAndPort, ControlType controlType, MediaType mediaType) {
    this(controlUri, hostAndPort, controlType, mediaType, null, null);
  }

  public RtspControlUri(URI controlUri, Optional<HostAndPort> hostAndPort, ControlType controlType) {
    this(controlUri, hostAndPort, controlType, MediaType.ANY_TYPE, null, null);
    // This check can only run after delegation, because this(...) must come first. TRACK is
    // rejected with IllegalArgumentException.
    Preconditions.checkArgument(controlType == ControlType.AGGREGATE,
        "Only aggregate is allowed to not have an associated media type");
  }

  public URI getControlUri() {
    return controlUri;
  }

  public Optional<HostAndPort> getHostAndPortOpt() {
    return hostAndPortOpt;
  }

  public ControlType getControlType() {
    return controlType;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  public Optional<SdpRtpMap> getRtpMap() {
    return rtpMap;
  }

  public Optional<String> getFmtp() {
    return fmtp;
  }

  @Override
  public String toString() {
    // No field is ever null, so omitNullValues drops nothing; absent Optionals print as empty.
    return MoreObjects.toStringHelper(this)
        .add("uri", controlUri)
        .add("media type", mediaType)
        .add("host and port", hostAndPortOpt)
        .add("controlType", controlType.name())
        .add("rtpmap", rtpMap)
        .add("fmtp", fmtp)
        .omitNullValues()
        .toString();
  }

}
