package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An RTSP request. Besides the wire parts it carries attributes that the server attaches for the
 * handlers (see {@link ServerRequestAttrs}); they are never sent.
 */
public class RtspRequest extends RtspMessage {

    private final HttpMethod method;
    private URI uri;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public RtspRequest(HttpMethod method, URI uri) {
        this.method = Preconditions.checkNotNull(method);
        this.uri = Preconditions.checkNotNull(uri);
    }

    public RtspRequest(HttpMethod method, URI uri, HttpVersion version) {
        this(method, uri);
        setVersion(version);
    }

    public HttpMethod method() {
        return method;
    }

    public String methodAsString() {
        return method.name();
    }

    public URI uri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = Preconditions.checkNotNull(uri);
    }

    /**
     * Stored under {@code attr.toString()}, where {@link #getAttribute(String)} finds it.
     */
    public void setAttribute(ServerRequestAttrs attr, Object value) {
        attributes.put(attr.toString(), value);
    }

    public Optional<Object> getAttribute(String name) {
        return Optional.ofNullable(attributes.get(name));
    }

    /**
     * @throws RtspException if the attribute holds a value that is not of the given type
     */
    public <T> Optional<T> getAttribute(ServerRequestAttrs attr, Class<T> type) throws RtspException {
        Object value = attributes.get(attr.toString());
        if (value != null && !type.isInstance(value)) {
            throw new RtspException(String.format("Attribute %s holds a %s, not a %s", attr,
                    value.getClass().getName(), type.getName()));
        }
        return Optional.ofNullable(type.cast(value));
    }

    @Override
    protected String initialLine() {
        return String.format("%s %s %s", method, uri, version());
    }

}
