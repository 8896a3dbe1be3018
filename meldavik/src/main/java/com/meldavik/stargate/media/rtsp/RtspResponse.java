package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.sourceforge.jsdp.SDPException;
import net.sourceforge.jsdp.SDPFactory;

/**
 * An RTSP response; built with {@link RtspResponseBuilder} or decoded from the wire.
 */
public class RtspResponse extends RtspMessage {

    private HttpResponseStatus status;

    public RtspResponse(HttpResponseStatus status) {
        this.status = Preconditions.checkNotNull(status);
    }

    public HttpResponseStatus status() {
        return status;
    }

    public void setStatus(HttpResponseStatus status) {
        this.status = Preconditions.checkNotNull(status);
    }

    public Optional<String> getPublic() {
        return getHeader("Public");
    }

    public void setPublic(String methods) {
        setHeader("Public", methods);
    }

    public void setContentBase(String contentBase) {
        setHeader("Content-Base", contentBase);
    }

    /**
     * Stores the SDP text as application/sdp content.
     */
    public void setContent(javax.sdp.SessionDescription sdp) {
        setContent("application/sdp", sdp.toString());
    }

    /**
     * Stores the SDP text of Stargate's jSDP description as application/sdp content.
     */
    public void setContent(net.sourceforge.jsdp.SessionDescription sdp) {
        setContent("application/sdp", sdp.toString());
    }

    /**
     * The content parsed as SDP into a jSDP description, as Stargate reads it.
     */
    public net.sourceforge.jsdp.SessionDescription contentAsSDP() throws SDPException {
        return SDPFactory.parseSessionDescription(getContent().toString(StandardCharsets.UTF_8));
    }

    @Override
    protected String initialLine() {
        return String.format("%s %s", version(), status);
    }

}
