package com.meldavik.stargate.media.rtsp.client;

import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * The last handler of a client's channel and the source of a pipeline: every interleaved frame
 * the decoder passes on (a {@link WrappedBuffer} with its channel set) is pushed to the linked sink.
 * Frames arriving while nothing is linked, or while flushing, are dropped. Sharable, since one
 * adapter serves each channel a client opens in turn.
 */
@Sharable
public class RtspInterleavedPipelineAdapter extends SimpleChannelInboundHandler<WrappedBuffer>
        implements Source {

    private final PushingSource source = new PushingSource();

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WrappedBuffer buf) {
        source.push(buf);
    }

    @Override
    public void setLinkOut(Sink lnk) {
        source.setLinkOut(lnk);
    }

    /**
     * Frames flow whenever the channel delivers them; start only clears flushing.
     */
    @Override
    public void start() {
        source.setFlushing(false);
    }

    @Override
    public void stop() {
        source.stop();
    }

    @Override
    public void setFlushing(boolean flushing) {
        source.setFlushing(flushing);
    }

    private static final class PushingSource extends AbstractSource {
        void push(WrappedBuffer buf) {
            pushBuffer(buf);
        }
    }

}
