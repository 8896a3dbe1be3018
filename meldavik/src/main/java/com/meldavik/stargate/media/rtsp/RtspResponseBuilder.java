package com.meldavik.stargate.media.rtsp;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * Builds an RTSP response. Every setter works on the one response that {@link #result()} returns.
 */
public class RtspResponseBuilder {

    private final RtspResponse result;

    public RtspResponseBuilder(HttpResponseStatus status) {
        result = new RtspResponse(status);
    }

    /**
     * Starts from a copy of the response: status, version, headers and content, so changing the
     * copy leaves the original (e.g. a cached one) as it was.
     */
    public RtspResponseBuilder(RtspResponse response) {
        this(response.status());
        result.setVersion(response.version());
        result.setDecoderResult(response.decoderResult());
        result.setContent(Unpooled.copiedBuffer(response.getContent()));
        result.headers().set(response.headers());
    }

    public RtspResponseBuilder version(HttpVersion version) {
        result.setVersion(version);
        return this;
    }

    /**
     * The text becomes the content, as application/text; null leaves the response without content.
     */
    public RtspResponseBuilder text(String text) {
        if (text != null) {
            result.setContent("application/text", text);
        }
        return this;
    }

    public RtspResponseBuilder setPublic(String methods) {
        result.setPublic(methods);
        return this;
    }

    public RtspResponseBuilder session(String session) {
        result.setSession(session);
        return this;
    }

    public RtspResponseBuilder transport(String transport) {
        result.setHeader("Transport", transport);
        return this;
    }

    public RtspResponse result() {
        return result;
    }

}
