package com.meldavik.stargate.rtsp.server;

import com.google.common.base.Preconditions;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspRequestDecoder;
import io.netty.handler.codec.rtsp.RtspResponseEncoder;

import java.util.concurrent.ExecutorService;

public class RtspServerInitializer extends ChannelInitializer<SocketChannel> {

	private IRtspRequestHandler handler;
    private ExecutorService responseCalculatorPool;
	
	public RtspServerInitializer(IRtspRequestHandler handler, ExecutorService responseCalculatorPool) {
		Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(responseCalculatorPool);
		this.handler = handler;
        this.responseCalculatorPool = responseCalculatorPool;
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		pipeline.addLast("decoder", new RtspRequestDecoder());
		pipeline.addLast("aggregator", new HttpObjectAggregator(1048576));
		pipeline.addLast("encoder", new RtspResponseEncoder());
		pipeline.addLast("handler", new ServerHandler(handler, responseCalculatorPool));
	}

}
