/*
 * Assembles a single RtspServerResponse through chained calls, each of which returns the builder
 * itself. Every named-header helper goes through header(), which replaces any earlier value, while
 * addHeaderValue appends a further value under the same name. Each of the three body setters
 * stores the body and sets Content-Type, so whichever is called last decides both.
 */
package com.meldavik.stargate.rtsp.server;

import static io.netty.handler.codec.rtsp.RtspHeaders.Names.CONTENT_BASE;
import static io.netty.handler.codec.rtsp.RtspHeaders.Names.CONTENT_TYPE;
import static io.netty.handler.codec.http.HttpHeaders.Names.LOCATION;
import static io.netty.handler.codec.rtsp.RtspHeaders.Names.RTP_INFO;
import static io.netty.handler.codec.rtsp.RtspHeaders.Names.SESSION;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import net.sourceforge.jsdp.SessionDescription;

public class ResponseBuilder {
	/**
	 * result() hands back this same object rather than a copy, so calls made after result() still
	 * change the returned response.
	 */
	private RtspServerResponse result_ = new RtspServerResponse();
	
	public ResponseBuilder status(HttpResponseStatus status) {
		result_.setStatus(status);
		return this;
	}
	
	/**
	 * Netty clears the existing headers before copying these, so call this first or it discards
	 * headers set earlier, including Content-Type from a body setter.
	 */
	public ResponseBuilder headers(HttpHeaders headers) {
		result_.headers().set(headers);
		return this;
	}
	
	public ResponseBuilder header(CharSequence name, Object value) {
		result_.headers().set(name, value);
		return this;
	}

	public ResponseBuilder addHeaderValue(CharSequence name, Object value) {
		result_.headers().add(name, value);
		return this;
	}
	
	/**
	 * The underscore is needed because public is a Java keyword; this sets the Public header, as
	 * header() would.
	 */
	public ResponseBuilder _public(Object value) {
		header("Public", value);
		return this;
	}
	
	public ResponseBuilder transport(Object value) {
		header("Transport", value);
		return this;
	}
	
	public ResponseBuilder location(Object value) {
		header(LOCATION, value);
		return this;
	}
	
	public ResponseBuilder session(Object value) {
		header(SESSION, value);
		return this;
	}
	
	public ResponseBuilder rtpInfo(Object value) {
		header(RTP_INFO, value);
		return this;
	}
	
	public ResponseBuilder contentBase(Object value) {
		header(CONTENT_BASE, value);
		return this;
	}

	/**
	 * For example, body(sdp) followed by text("x") leaves the text as the body and sets
	 * Content-Type to application/text.
	 */
	public ResponseBuilder body(SessionDescription sdp) {
		result_.setBody(sdp);
		header(CONTENT_TYPE, "application/sdp");
		return this;
	}

	public ResponseBuilder parameters(Object params) {
		result_.setBody(params);
		header(CONTENT_TYPE, "text/parameters");
		return this;
	}

	public ResponseBuilder text(String text) {
		result_.setBody(text);
		header(CONTENT_TYPE, "application/text");
		return this;
	}

	public RtspServerResponse result() {
		return result_;
	}
}
