/*
 * Runs a Netty TCP server for RTSP. The constructor sizes the acceptor and worker event loops from
 * the configuration. It also makes a cached pool for computing responses, which goes with the
 * handler to RtspServerInitializer for accepted connections. run() binds and blocks until the
 * listening channel closes, then ends all three; shutdown() ends them from another thread.
 * isRunning() turns true only after a successful bind.
 */
package com.meldavik.stargate.rtsp.server;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.application.Configuration;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspServer implements Runnable {
	
	private final Logger LOG = LoggerFactory.getLogger(RtspServer.class);

	private AtomicBoolean running = new AtomicBoolean(false);
	private Configuration.Server config;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ExecutorService responseCalculatorPool;

    private RtspServerInitializer initializer;
	
    /**
     * Takes port and thread counts from a default Configuration.Server.
     */
    public RtspServer(IRtspRequestHandler handler) {
		this(new Configuration.Server(), handler);
	}
	
	public RtspServer(Configuration.Server config, IRtspRequestHandler handler) {
		this.config = config;
		bossGroup = new NioEventLoopGroup(config.accepter_threads, createThreadFactory("rtsp-server-acceptor-%d"));
		workerGroup = new NioEventLoopGroup(config.worker_threads, createThreadFactory("rtsp-server-worker-%d"));
        responseCalculatorPool = Executors.newCachedThreadPool(createThreadFactory("rtsp-response-calculator-%d"));
		
		this.initializer = new RtspServerInitializer(handler, responseCalculatorPool);
	}

	public boolean isRunning() {
		return running.get();
	}
	
	@Override
	public void run() {
		ServerBootstrap bootstrap = new ServerBootstrap();
		try {
			bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(initializer)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.childOption(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_REUSEADDR, true);
			
			// sync() waits for the bind and throws if it fails, for instance when the port is
			// taken; the catch below then logs the failure and run() returns.
			ChannelFuture future = bootstrap.bind(config.port).sync();
			
			LOG.info("RTSP server started on port: {}", config.port);
			running.set(true);
			
			// Blocks the calling thread until the listening channel is closed.
			future.channel().closeFuture().sync();
			
			LOG.info("RTSP Server shutdown");
		} catch (Exception ex) {
			LOG.error("Failed to start RTSP server", ex);
		} finally {
			workerGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
            responseCalculatorPool.shutdown();
		}
	
	}
	
	public void shutdown() {
		LOG.info("Received request to shudown RTSP server");

		// Once shutdown() or the end of run() has begun stopping the acceptor group, repeat calls
		// return here without acting.
		if ( bossGroup.isShuttingDown() ) {
			return;
		}

		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
        responseCalculatorPool.shutdown();
        running.set(false);
	}

	private ThreadFactory createThreadFactory(String nameFormat) {
		Preconditions.checkNotNull(nameFormat);
		return new ThreadFactoryBuilder().setNameFormat(nameFormat).build();
	}
}
