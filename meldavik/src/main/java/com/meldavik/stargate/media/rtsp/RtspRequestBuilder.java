package com.meldavik.stargate.media.rtsp;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;

/**
 * Builds an RTSP/1.0 request for a method and URI.
 */
public class RtspRequestBuilder {

    private final RtspRequest request;

    public RtspRequestBuilder(HttpMethod method, URI uri) {
        request = new RtspRequest(method, uri);
    }

    public RtspRequest build() {
        return request;
    }

}
