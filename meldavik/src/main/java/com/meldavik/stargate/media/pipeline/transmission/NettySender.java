package com.meldavik.stargate.media.pipeline.transmission;

import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

/**
 * Implementation wrapping a netty channel. Each buffer is framed as an
 * interleaved rtp packet ('$', channel number, length) and written to the
 * channel. This sink uses a blocking flush to ensure delivery of written data.
 * 
 */
public class NettySender implements Sink {
    private static final byte ASCII_DOLLAR_SIGN = 0x24;
    private final Channel channel;
    private final byte channelNumber;

    /**
     * channelNumber is cut to one byte, so 256 becomes 0.
     */
    public NettySender(Channel channel, int channelNumber) {
        this.channel = channel;
        this.channelNumber = (byte) channelNumber;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (!channel.isActive()) {
            throw new PipelineException(PipelineException.Severity.DEBUG, "Interleaved channel is not active");
        }
        // Interleaved frame: '$', channel byte, 16-bit payload length, payload. The length field
        // only holds up to 65535.
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeByte(ASCII_DOLLAR_SIGN);
        buffer.writeByte(channelNumber);
        buffer.writeShort(buf.getBufferForRead().readableBytes());
        buffer.writeBytes(buf.getBufferForRead());
        try {
            // we want blocking delivery from the pipeline
            channel.writeAndFlush(buffer).await();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers up the pipeline still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    public void stop() {
        // the channel is not closed here
    }
}
