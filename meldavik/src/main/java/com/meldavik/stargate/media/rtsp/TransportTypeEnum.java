package com.meldavik.stargate.media.rtsp;

/**
 * How RTP travels: UDP to one client, UDP to a multicast group, or interleaved on the RTSP
 * connection.
 */
public enum TransportTypeEnum {
    UDP_UNICAST, UDP_MULTICAST, RTSP_INTERLEAVED
}
