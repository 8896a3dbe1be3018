package com.meldavik.stargate.media.rtsp.server;

/**
 * Attributes the server attaches to each request: the connection's local and remote socket
 * addresses and the netty channel itself.
 */
public enum ServerRequestAttrs {
    LOCAL_ADDRESS, REMOTE_ADDRESS, CHANNEL
}
