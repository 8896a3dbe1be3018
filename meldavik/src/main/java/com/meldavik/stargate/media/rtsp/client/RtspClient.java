package com.meldavik.stargate.media.rtsp.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.threading.ThreadClassLoaderBlock;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.concurrent.Future;

import java.io.Closeable;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP Client object encapsulating elements of the RTSP protocol. This class is designed with the following principles
 * in mind:
 *
 *  <ul>
 *  <li>RTSP clients are stateful, and thus the status of the underlying socket channel is monitored and queued
 *      callback functions are awoken upon any unexpected channel closures.</li>
 *  <li>All client operations are blocking.</li>
 *  <li>All operations are transactional with regards to the underlying client connection, i.e., either the client
 *      connect completely or not at all.</li>
 *  </ul>
 *
 */
public class RtspClient implements Closeable {
    /**
     * Used by sendRequest(RtspRequest); also applied separately to each write and to each response
     * wait.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT_SECS = 30;
    private static final Logger LOG = LoggerFactory.getLogger(RtspClient.class);

    /**
     * Zero means nothing sent yet; issued CSeq values are always positive.
     */
    private final AtomicLong cseqCounter;
    /**
     * Keyed by CSeq. Entries leave only through AsyncResponse.get or AsyncResponse.close.
     */
    private final Map<Long, AsyncResponse> callbacks;
    private final RtspInterleavedPipelineAdapter interleavedHandler;
    private final URI targetUri;

    //RTSP runtime fields
    private Channel channel;
    private Bootstrap bootstrap;
    private final HostAndPort endpoint;
    private NioEventLoopGroup eventGroup;
    private final Optional<Credentials> creds;
    private final boolean disableTcpKeepAlives;
    /**
     * Empty until the first 401 is answered; afterwards every request built carries an
     * Authorization header.
     */
    private Optional<ChallengeReponse> authResponse;

    /**
     * Creates an RtspClient object using the RTSP scheme (i.e. tcp), without credentials and with TCP keepalive
     * messages turned on.
     *
     * @param uri RTSP connection object
     */
    public RtspClient(URI uri) {
        this(uri, null, false);
    }

    /**
     * Creates an RtspClient object using the RTSP scheme (i.e. tcp), without credentials and allowing for
     * overriding of TCP keepalive messages.
     *
     * @param uri RTSP connection object
     * @param disableTcpKeepAlives true to disable the sending of keepalive TCP messages, false by default
     */
    public RtspClient(URI uri, boolean disableTcpKeepAlives) {
        this(uri, null, disableTcpKeepAlives);
    }

    /**
     * Creates an RtspClient object using the RTSP scheme (i.e. tcp), with both credentials for authentication and
     * allowing for overriding of TCP keepalive messages.
     *
     * @param uri RTSP connection object
     * @param creds Username credential; can be null
     * @param disableTcpKeepAlives true to disable the sending of keepalive TCP messages, false by default
     */
    public RtspClient(URI uri, Credentials creds, boolean disableTcpKeepAlives) {
        targetUri = Preconditions.checkNotNull(uri);
        // 554 is the standard RTSP port, used when the URI gives none.
        int port = uri.getPort() == -1 ? 554 : uri.getPort();
        endpoint = HostAndPort.fromParts(uri.getHost(), port);
        cseqCounter = new AtomicLong(0); //we initialize to 0 to denote no requests sent
        callbacks = new ConcurrentHashMap<>(2);
        this.creds = Optional.ofNullable(creds);
        authResponse = Optional.empty();
        this.disableTcpKeepAlives = disableTcpKeepAlives;
        interleavedHandler = new RtspInterleavedPipelineAdapter();
    }

    /**
     * Form the connection to the remote RTSP server.
     *
     * @throws RtspClientException if the connection fails or is interrupted
     */
    public void inititialize() throws RtspClientException {
        // eventGroup is null only before the first call or after close, so reset can run this
        // again but a second direct call fails.
        Preconditions.checkState(eventGroup == null, "Cannot re-initialize a client; did you mean to reset?");

        // Unless tx.end() is reached, the registered rollback runs with this client, tearing down
        // a half-built connection.
        try (final Transaction<RuntimeException> tx = Transaction.begin()) {

            tx.registerRollbackAction(Pipeline.CLOSABLE_CLOSE_ACTION, this);

            try (final ThreadClassLoaderBlock classLoaderBlock = ThreadClassLoaderBlock.begin(RtspClient.class)) {
                // One event loop thread per client. Its threads are named like
                // "rtsp-client-host:554-worker-0".
                eventGroup = new NioEventLoopGroup(1, createThreadFactory(endpoint));
                bootstrap = new Bootstrap()
                        .group(eventGroup)
                        .channel(NioSocketChannel.class)
                        .handler(new RtspChannelInitializer(new InnerHandler(), interleavedHandler));

                //only if TCP keep alives have been explicitly disabled, do we not set it.
                if (!disableTcpKeepAlives) {
                    bootstrap.option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE);
                }

                final Stopwatch stopwatch = Stopwatch.createStarted();
                final ChannelFuture future = bootstrap.connect(endpoint.getHost(), endpoint.getPort());
                future.await();

                LOG.debug("Connection future took [{}] milliseconds to return during connection",
                            stopwatch.elapsed(TimeUnit.MILLISECONDS));
                if (!future.isSuccess()) {
                    final String msg = String.format("Failed to connect to '%s'", endpoint);
                    throw new RtspClientException(msg, future.cause());
                }

                channel = future.channel();
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by await before turning it into a checked
                // exception.
                Thread.currentThread().interrupt();
                throw new RtspClientException(
                        String.format("Interrupted while connecting to RTSP server at '%s'", endpoint), e);
            }

            LOG.debug("Successfully connected to RTSP server at '{}'", endpoint);
            tx.end();
        }
    }

    public URI getUri() {
        return targetUri;
    }

    /**
     * Predicate returning whether this RTSP client is actively connected to the remote RTSP server.
     *
     * @return true if we are connected to the store remote server, false otherwise
     */
    public boolean isConnected() {
        // An open but not yet connected channel counts as not connected.
        if (channel != null) {
            boolean channelActive = channel.isActive();
            LOG.debug("Channel stats for [{}] (isOpen[{}], isActive[{}])",
                    endpoint, channel.isOpen(), channelActive);
            return channelActive;
        } else {
            LOG.debug("Channel for [{}] is null and is therefore not connected", endpoint);
            return false;
        }
    }

    /**
     * channel is nulled before waiting, so isConnected reports false even if the wait is
     * interrupted.
     */
    private void closeChannel() throws InterruptedException {
        if (channel.isActive()) {
            channel.disconnect();
        }
        channel.close();
        final ChannelFuture closeFuture = channel.closeFuture();
        channel = null;
        closeFuture.await();
    }

    private void closeEventGroup() throws InterruptedException {
        // Quiet period 10 ms, shutdown timeout 100 ms. eventGroup is nulled before waiting so a
        // later inititialize passes its state check.
        final Future<?> future = eventGroup.shutdownGracefully(10, 100, TimeUnit.MILLISECONDS);
        eventGroup = null;
        future.await();
    }

    @Override
    public void close() {
        // Each step runs even if an earlier one throws; failures are suppressed rather than thrown
        // from close.
        Suppressor.start()
                  .conditionallyDoSuppressed(channel != null, this::closeChannel)
                  .conditionallyDoSuppressed(eventGroup != null, this::closeEventGroup)
                  .finish();
        LOG.debug("Successfully disconnected RTSP client from '{}'", endpoint);
    }

    /**
     * Resets the underlying client state to an initial state. Note: any pending callbacks are NOT reset
     *
     * @throws RtspClientException if re-initializing the connection fails
     */
    public void reset() throws RtspClientException {
        // Closing the old channel fires channelInactive, waking pending waiters with "Channel
        // closed"; their entries stay in callbacks until they call get or close.
        close();
        this.inititialize();
    }

    /**
     * Waits only for the bytes to be written, not for a response. On timeout the write is
     * cancelled, and a cancelled future carries no cause.
     */
    void write(FullHttpRequest request, long timeout, TimeUnit unit) throws RtspClientException {
        if (!isConnected()) {
            final String msg = "Unable to send request client not connected: " + targetUri.toASCIIString();
            LOG.warn(msg);
            throw new RtspClientException(msg);
        }
        final ChannelFuture future = channel.writeAndFlush(request);

        try {
            future.await(timeout, unit);

            if (!future.isDone()) {
                future.cancel(true);
                throw new RtspClientException("Timed out while sending RTSP request");
            }
            if (!future.isSuccess()) {
                final String errorMessage = "Encountered an error while sending request.";
                LOG.warn(errorMessage);
                throw future.isCancelled() ? new RtspClientException(errorMessage) :
                                                    new RtspClientException(errorMessage, future.cause());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RtspClientException("Interrupted while trying to send request", e);
        }

    }

    /**
     * Send an RTSP request to the client with a default response wait timeout of 30 seconds. Note if credentials were
     * given and an HTTP code 401 (unauthorized) is received, the request will be retried.
     *
     * @param request request to make; cannot be null
     * @return RtspResponse received on success; however, the client makes NO DISTINCTION between server-side
     *      errors and valid RTSP responses; if a 5xx code is is encountered an exception will be appropriately thrown
     * @throws RtspClientException if an external channel handler error occurs, an unexpected socket error is
     *      encountered, or the server encounters a fatal error (i.e. any 4xx or 5xx codes)
     */
    public RtspResponse sendRequest(RtspRequest request) throws RtspClientException {
        return sendRequest(request, DEFAULT_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
    }

    /**
     * Send an RTSP request to the client. Note if credentials were given and an HTTP code 401 (unauthorized) is
     * received, the request will be retried.
     *
     * @param request request to make; cannot be null
     * @param timeout all operations taking longer than this denoted value will fail with an exception
     * @param unit the time unit of the timeout property
     * @return RtspResponse received on success; however, the client makes NO DISTINCTION between server-side
     *      errors and valid RTSP responses; if a 5xx code is is encountered an exception will be appropriately thrown
     * @throws RtspClientException if an external channel handler error occurs, an unexpected socket error is
     *      encountered, or the server encounters a fatal error (i.e. any 4xx or 5xx codes)
     */
    public RtspResponse sendRequest(RtspRequest request, long timeout, TimeUnit unit) throws RtspClientException {
        Preconditions.checkNotNull(request);
        Preconditions.checkArgument(timeout > 0);
        Preconditions.checkNotNull(unit);

        Stopwatch stopwatch = Stopwatch.createStarted();
        // The timeout applies separately to the write and the response wait, and again on the
        // retry; with the 30 s default a call can block about 120 s.
        RtspResponse response = writeSync(toNettyRtspRequest(request), timeout, unit).get(timeout, unit);
        int code = response.status().code();
        // parse either returns a handler or throws, so after a 401 with credentials exactly one
        // retry is made. A second 401 falls through to the status check below.
        if (code == RtspResponseStatuses.UNAUTHORIZED.code() && creds.isPresent()) {
            authResponse = Optional.ofNullable(AuthenticationChallenge.parse(
                    creds.get(), response.getHeader("WWW-Authenticate")));

            if (authResponse.isPresent()) {
                LOG.debug("RTSP '{}' request unauthorized, retrying with credentials", request.methodAsString());
                // Rebuilt so the new Authorization header is added and a fresh CSeq is assigned.
                response = writeSync(toNettyRtspRequest(request), timeout, unit).get(timeout, unit);
            }
        }
        LOG.debug("Took [{}] milliseconds to send request and receive response",
                                                               stopwatch.elapsed(TimeUnit.MILLISECONDS));

        code = response.status().code();
        // Any status of 400 or higher throws, including a 401 when no credentials were given.
        if (code >= RtspResponseStatuses.BAD_REQUEST.code()) {
            throw new RtspClientException(response.status());
        }

        return response;
    }

    /**
     * Send an RTSP request asynchronously. A response can then be gathered using the returned AyncResponse object.
     *
     * <p> This method is MUCH less flexible than {@link RtspClient#sendRequest(RtspRequest) sendRequest} in that
     * it does NOT do any authentication challenges when it returns nor does it do any error checking against the
     * response.
     *
     * @param request request to make; cannot be null
     * @param timeout all operations taking longer than this denoted value will fail with an exception
     * @param unit time unit of timeout
     * @return AsyncResponse that must be handled by calling its get method
     * @throws RtspClientException if an error occurs while trying to write to the underlying socket channel
     */
    public AsyncResponse asyncRequest(RtspRequest request, long timeout, TimeUnit unit) throws RtspClientException {
        Preconditions.checkNotNull(request);
        Preconditions.checkArgument(timeout > 0);
        Preconditions.checkNotNull(unit);
        return writeSync(toNettyRtspRequest(request), timeout, unit);
    }

    /**
     * Converts RtspRequest object into Netty representation. If we have previous authenticated with the server,
     * we place our credentials in the headers.
     *
     * @param request input RTSP request; cannot be null
     * @return Netty RTSP request
     * @throws RtspClientException if the authorization header could not be generated
     */
    private FullHttpRequest toNettyRtspRequest(RtspRequest request) throws RtspClientException {
        // Headers are copied from the request first, so Authorization set below and CSeq set in
        // writeSync replace any values it carried.
        final FullHttpRequest httpReq = new DefaultFullHttpRequest(
                request.version(), request.method(), request.uri().toString());
        httpReq.headers().set(request.headers());

        final String methodName = httpReq.method().name();
        if (authResponse.isPresent()) {
            httpReq.headers().set("Authorization",
                    authResponse.get().generate(methodName, httpReq.uri()));
        }
        httpReq.content().writeBytes(request.getContent());
        return httpReq;
    }


    private AsyncResponse writeSync(FullHttpRequest request, long timeout, TimeUnit unit) throws RtspClientException {
        AsyncResponse callback = new AsyncResponse();
        // After Long.MAX_VALUE is handed out the counter is set to 1, so the next CSeq is 2; zero
        // and negative values never appear.
        callback.cseq = cseqCounter.incrementAndGet();
        //now to handle us rolling over and ensuring we don't set the value to zero
        cseqCounter.compareAndSet(Long.MAX_VALUE, 1L);
        // Registered before writing so a response arriving on the event loop before write returns
        // still finds its callback.
        callbacks.put(callback.cseq, callback);

        request.headers().set("CSeq", callback.cseq);
        // headers are left out of the log since they may carry credentials
        LOG.debug("Sending request: {} {} (CSeq {})", request.method(), request.uri(), callback.cseq);

        try {
            write(request, timeout, unit);
        } catch (RtspClientException e) {
            // The caller never gets the handle, so nothing else would remove its entry.
            callback.close();
            throw e;
        }
        return callback;
    }

    /**
     * Runs on the event loop. A missing or non-numeric CSeq throws, which reaches exceptionCaught
     * and closes the channel. A CSeq whose waiter has already gone is dropped.
     */
    private void handleResponse(RtspResponse response) {
        final Optional<String> cseqOpt = response.getCSeq();
        Preconditions.checkArgument(cseqOpt.isPresent());

        long cseq = Long.parseLong(cseqOpt.get());
        AsyncResponse cb = callbacks.get(cseq);

        if (cb != null) {
            cb.handle(response);
        }
    }

    /**
     * Only the first cause is kept. The response stays null, so get throws with this cause.
     */
    private void wakeCallbacksWithoutResponse(Throwable cause) {
        //ensure all pending callbacks are awoken
        for (AsyncResponse cb : callbacks.values()) {
            cb.cause.compareAndSet(null, cause);
            cb.latch.countDown();
        }
    }

    private class InnerHandler extends SimpleChannelInboundHandler<RtspResponse> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RtspResponse msg) {
            // A response that fails to decode is dropped, so its waiter ends by timing out.
            if (msg.decoderResult().isFailure()) {
                LOG.warn("Received invalid RTSP response from '{}', ignoring", endpoint);
            }else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Received the following response from '{}'", endpoint);
                    LOG.debug(msg.toString());
                }
                RtspClient.this.handleResponse(msg);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            LOG.debug("Channel inactive for [{}]", targetUri);
            wakeCallbacksWithoutResponse(new RtspClientException("Channel closed"));
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.debug("Caught unexpected exception", cause);
            // Closing also fires channelInactive, which wakes the same callbacks again; the first
            // cause recorded here is kept.
            ctx.close();
            wakeCallbacksWithoutResponse(cause);
        }

    }

    private static ThreadFactory createThreadFactory(HostAndPort endpoint) {
        return new ThreadFactoryBuilder()
                .setNameFormat(String.format("rtsp-client-%s-worker-%%d", endpoint))
                .build();
    }

    /**
     * Single-use handle for one request. Its map entry is removed on every path out of get, and
     * close removes it for callers that never call get.
     */
    public class AsyncResponse implements AutoCloseable {
        private AtomicReference<Throwable> cause;
        private RtspResponse response;
        private long cseq;
        private final CountDownLatch latch;

        public AsyncResponse() {
            cause = new AtomicReference<>();
            latch = new CountDownLatch(1);
        }

        public RtspResponse get(long timeout, TimeUnit unit) throws RtspClientException {
            try {
                // Released by handle for a matched response, or by wakeCallbacksWithoutResponse on
                // channel close or error.
                if (!latch.await(timeout, unit)) {
                    throw new RtspClientException("Timed out waiting for response");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RtspClientException("Interrupted while waiting for response", e);
            } finally {
                callbacks.remove(cseq);
            }

            // Null means the latch was released by a channel close or error rather than a
            // response.
            if (response == null) {
                throw new RtspClientException("Received null response from decoder.", cause.get());
            }

            return response;
        }

        private void handle(RtspResponse response) {
            // Written on the event loop thread; the latch countdown makes it visible to the thread
            // returning from await.
            this.response = response;
            latch.countDown();
        }

        @Override
        public void close() {
            callbacks.remove(cseq);
        }
    }

    /**
     * Returns the interleaved adapter for this client.
     *
     * @return the client interleaved adapter
     */
    public RtspInterleavedPipelineAdapter getInterleavedAdapter() {
        return interleavedHandler;
    }

    public RtspResponse describe(URI presentationUri) throws RtspClientException {
        RtspRequest describeRequest = new RtspRequestBuilder(RtspMethods.DESCRIBE, presentationUri).build();
        return sendRequest(describeRequest);
    }



}
