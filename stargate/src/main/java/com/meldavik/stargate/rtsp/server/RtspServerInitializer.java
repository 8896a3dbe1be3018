/*
 * Builds the Netty pipeline for each accepted socket. Inbound bytes pass through the decoder into
 * RtspServerHandler, and responses written by the handler go out through Netty's
 * RtspResponseEncoder. The request handler and executor are checked once at construction and then
 * shared by every channel.
 */
package com.meldavik.stargate.rtsp.server;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.rtsp.netty.RtspResponseDecoder;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.stargate.media.rtsp.server.RtspServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.rtsp.RtspResponseEncoder;

import java.util.concurrent.ExecutorService;

public class RtspServerInitializer extends ChannelInitializer<SocketChannel> {

	private IRtspRequestHandler handler;
    private ExecutorService responseCalculatorPool;
	
	public RtspServerInitializer(IRtspRequestHandler handler, ExecutorService responseCalculatorPool) {
		// Fails with NullPointerException here, at construction, rather than later when the first
		// connection arrives.
		Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(responseCalculatorPool);
		this.handler = handler;
        this.responseCalculatorPool = responseCalculatorPool;
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		// Whole requests with their content (and interleaved frames, which no handler takes).
		pipeline.addLast("decoder", new RtspResponseDecoder());
		// Sits ahead of the handler, so that outbound writes from the handler travel back through
		// it to the socket.
		pipeline.addLast("encoder", new RtspResponseEncoder());
		// A new RtspServerHandler is created for each channel, but all of them share one request
		// handler and one pool, so any state those hold is reached from every connection.
		pipeline.addLast("handler", new RtspServerHandler(handler, responseCalculatorPool));
	}

}
