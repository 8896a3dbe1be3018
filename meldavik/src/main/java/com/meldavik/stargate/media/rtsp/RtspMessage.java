package com.meldavik.stargate.media.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.DecoderResultProvider;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

/**
 * Common part of an RTSP request and response: version, headers, content and the decoder result.
 * The content is held whole (no chunks); Content-Length follows it.
 */
public abstract class RtspMessage implements DecoderResultProvider {

    private HttpVersion version = RtspVersions.RTSP_1_0;
    private final HttpHeaders headers = new DefaultHttpHeaders();
    private ByteBuf content = Unpooled.EMPTY_BUFFER;
    private DecoderResult decoderResult = DecoderResult.SUCCESS;

    public HttpVersion version() {
        return version;
    }

    public void setVersion(HttpVersion version) {
        this.version = version;
    }

    public HttpHeaders headers() {
        return headers;
    }

    public Optional<String> getHeader(CharSequence name) {
        return Optional.ofNullable(headers.get(name));
    }

    /**
     * Replaces every value of the header; the value is stored as its text.
     */
    public void setHeader(CharSequence name, Object value) {
        headers.set(name, value);
    }

    public Optional<String> getCSeq() {
        return getHeader("CSeq");
    }

    /**
     * The Session header parsed as {@code id[;timeout=N]}.
     */
    public Optional<Session> getSession() {
        return getHeader("Session").map(Session::parse);
    }

    public void setSession(String session) {
        setHeader("Session", session);
    }

    public Optional<String> getTransport() {
        return getHeader("Transport");
    }

    public boolean hasContent() {
        return content.isReadable();
    }

    /**
     * A view of the content with its own reader index, so reading it leaves the message unchanged.
     */
    public ByteBuf getContent() {
        return content.duplicate();
    }

    /**
     * Sets the content and its Content-Length; an empty content removes both Content-Length and
     * Content-Type.
     */
    public void setContent(ByteBuf content) {
        this.content = content;
        if (content.isReadable()) {
            headers.set("Content-Length", content.readableBytes());
        } else {
            headers.remove("Content-Length");
            headers.remove("Content-Type");
        }
    }

    /**
     * Stores the text as UTF-8 content of the given Content-Type.
     */
    public void setContent(String contentType, String text) {
        setContent(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
        headers.set("Content-Type", contentType);
    }

    @Override
    public DecoderResult decoderResult() {
        return decoderResult;
    }

    @Override
    public void setDecoderResult(DecoderResult result) {
        this.decoderResult = result;
    }

    protected abstract String initialLine();

    /**
     * The message as it goes on the wire, content read as UTF-8 text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(initialLine()).append("\r\n");
        for (Map.Entry<String, String> header : headers) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        return sb.append(content.toString(StandardCharsets.UTF_8)).toString();
    }

}
