/*
 * Runs a Netty TCP server that hands decoded RTSP requests to one IRtspRequestHandler. start()
 * builds an acceptor loop group, a worker loop group and a cached response pool, gives the handler
 * and pool to RtspServerInitializer for each accepted channel, and binds the port; shutdown()
 * tears these down. The running flag guards both, so repeated start() or shutdown() calls do
 * nothing further.
 */
package com.meldavik.stargate.media.rtsp.server;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.stargate.rtsp.server.RtspServerInitializer;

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

public class RtspServer {

  private static final Logger LOG = LoggerFactory.getLogger(RtspServer.class);

  /**
   * start() sets this true before anything is built and shutdown() clears it; getAndSet lets only
   * the first of several concurrent callers act.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);

  private final Configuration config;
  private EventLoopGroup bossGroup;
  private EventLoopGroup workerGroup;
  private ExecutorService responseCalculatorPool;
  private RtspServerInitializer initializer;

  private final IRtspRequestHandler handler;
  private ChannelFuture closeFuture;

  public RtspServer(Configuration config, IRtspRequestHandler handler) {
    this.config = config;
    this.handler = handler;
  }

  public boolean isRunning() {
    return running.get();
  }

  public void start() {
    if (!running.getAndSet(true)) {
      LOG.info("Starting RTSP server");

      ServerBootstrap bootstrap = new ServerBootstrap();

      // Each resource gets a rollback action right after it is created, in creation order.
      // tx.end() is reached only after a successful bind, and an InterruptedException from sync()
      // skips it.
      try (Transaction<RuntimeException> tx = Transaction.begin()) {
        tx.registerRollbackAction(() -> running.set(false));

        // A thread count of 0 makes Netty pick its default size; threads are named
        // rtsp-server-acceptor-0, -1 and so on.
        bossGroup = new NioEventLoopGroup(0,
            createThreadFactory("rtsp-server-acceptor-%d"));
        tx.registerRollbackAction(bossGroup::shutdownGracefully);

        workerGroup = new NioEventLoopGroup(0,
            createThreadFactory("rtsp-server-worker-%d"));
        tx.registerRollbackAction(workerGroup::shutdownGracefully);

        responseCalculatorPool = Executors
            .newCachedThreadPool(createThreadFactory("rtsp-response-calculator-%d"));
        tx.registerRollbackAction(responseCalculatorPool::shutdownNow);

        initializer = new RtspServerInitializer(handler, responseCalculatorPool);

        // TCP_NODELAY sends small RTSP replies at once instead of coalescing them; SO_REUSEADDR on
        // the listening socket lets the port be rebound soon after an earlier server closed it.
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
            .childHandler(initializer).childOption(ChannelOption.SO_KEEPALIVE, true)
            .childOption(ChannelOption.TCP_NODELAY, true).option(ChannelOption.SO_REUSEADDR, true);

        // With an interface address the socket listens only there; otherwise it binds the port on
        // all local addresses. sync() blocks until binding finishes and throws if it failed.
        if (config.interfaceAddress().isPresent()) {
          closeFuture = bootstrap.bind(config.interfaceAddress().get(), config.port()).sync()
              .channel().closeFuture();
        } else {
          closeFuture = bootstrap.bind(config.port()).sync().channel().closeFuture();
        }
        LOG.info("RTSP server started on port: {}", config.port());
        tx.end();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        LOG.warn("Interrupted while starting Rtsp Server:", e);
      }
    }
  }

  /**
   * Does nothing unless the server is running. Event loops are told to stop first, then the server
   * channel's close is awaited, then the response pool is stopped, and only then is the handler
   * shut down.
   */
  public void shutdown() throws InterruptedException {
    LOG.info("Received request to shutdown RTSP server");
    if (running.getAndSet(false)) {
      Suppressor.start().doSuppressed(bossGroup::shutdownGracefully)
          .doSuppressed(workerGroup::shutdownGracefully)
          .doSuppressed(closeFuture::await)
          .doSuppressed(responseCalculatorPool::shutdown)
          .doSuppressed(handler::shutdown)
          .finish();
      LOG.debug("RTSP Server shut down successfully");
    }
  }

  private ThreadFactory createThreadFactory(String nameFormat) {
    Preconditions.checkNotNull(nameFormat);
    return new ThreadFactoryBuilder().setNameFormat(nameFormat).build();
  }

}
