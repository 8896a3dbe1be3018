/*
 * Sets up the Netty pipeline of each client socket channel. Inbound bytes become RTSP responses in
 * RtspResponseDecoder, and outbound messages are encoded by RtspEncoder. Any RtspRequest that
 * arrives is answered with 405 by the inner handler. Then come the given response handler and,
 * when one was given, the interleaved adapter. Inbound messages pass through the handlers in the
 * order they are added.
 */
package com.meldavik.stargate.media.rtsp.client;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.netty.RtspResponseDecoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.util.Optional;

public class RtspChannelInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * When empty, no interleaved adapter is added to the pipeline.
     */
    private final Optional<RtspInterleavedPipelineAdapter> interleavedHandler;
    /**
     * This one instance is added to the pipeline of every channel this initializer sets up.
     */
    private final SimpleChannelInboundHandler<RtspResponse> responseHandler;

    /**
     * Constructor for RtspChannelInitializer.
     *
     * @param responseHandler the Rtsp response handler; not null
     * @param interleavedHandler the interleaved RTSP adapter; null signifies no support
     */
    public RtspChannelInitializer(SimpleChannelInboundHandler<RtspResponse> responseHandler,
                                  RtspInterleavedPipelineAdapter interleavedHandler) {
        this.interleavedHandler = Optional.ofNullable(interleavedHandler);
        this.responseHandler = responseHandler;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        final ChannelPipeline pipeline = ch.pipeline();

        // Add the RTSP decoder.
        pipeline.addLast(new RtspResponseDecoder());

        // Add the RTSP encoder.
        pipeline.addLast(new RtspEncoder());

        // If we receive a request, we need to respond "Method Not Allowed"
        pipeline.addLast(new InnerRtspRequestHandler());

        // Add the response handler.
        pipeline.addLast(responseHandler);

        // The adapter goes last, after the response handler, so it sees inbound messages only
        // after all the earlier handlers.
        if (interleavedHandler.isPresent()) {
            pipeline.addLast(interleavedHandler.get());
        }
    }
    /**
     * SimpleChannelInboundHandler passes any message that is not an RtspRequest on to the next
     * handler, so responses go through to responseHandler.
     */
    private class InnerRtspRequestHandler extends SimpleChannelInboundHandler<RtspRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RtspRequest request) throws Exception {
            FullHttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0,
                    RtspResponseStatuses.METHOD_NOT_ALLOWED);

            // Copying the request's CSeq lets the server match this reply to its request.
            final Optional<String> cseqOpt = request.getCSeq();
            if (cseqOpt.isPresent()) {
                response.headers().set("CSeq", cseqOpt.get());
            }

            // Writing through the channel starts at the pipeline tail, so the reply passes every
            // outbound handler, RtspEncoder included.
            ctx.channel().writeAndFlush(response);
        }

    }
}
