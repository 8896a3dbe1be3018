package com.meldavik.stargate.media.pipeline.transmission;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

/**
 * Keeps the RTP header data of a stream across a depacketize/repacketize chain. The saver, at the
 * head of the chain, records the SSRC and payload type of the incoming packets and the sequence
 * number the stream started at; the restorer, at its end, writes the SSRC and payload type back
 * into each outgoing packet and numbers them on from that first sequence number, so the output
 * continues the incoming stream's numbering without holes where frames were dropped.
 */
public class RtpPersistence {
    private static final int MIN_RTP_SIZE = 12;

    private volatile boolean saved = false;
    private volatile int payloadType;
    private volatile long ssrc;
    private int nextSequence;

    /**
     * @return a transform recording the RTP header data of the packets passing through unchanged
     */
    public Transform rtpSaver() {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                ByteBuf b = buf.getBufferForRead();
                if (b.readableBytes() >= MIN_RTP_SIZE) {
                    int base = b.readerIndex();
                    if (!saved) {
                        nextSequence = b.getUnsignedShort(base + 2);
                    }
                    payloadType = b.getUnsignedByte(base + 1) & 0x7f;
                    ssrc = b.getUnsignedInt(base + 8);
                    saved = true;
                }
                return pushBuffer(buf);
            }
        };
    }

    /**
     * @return a transform writing the saved RTP header data into the packets passing through
     */
    public Transform rtpRestorer() {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                if (saved && buf.getBufferForRead().readableBytes() >= MIN_RTP_SIZE) {
                    ByteBuf b = buf.getBufferForWrite();
                    int base = b.readerIndex();
                    b.setByte(base + 1, (b.getByte(base + 1) & 0x80) | payloadType);
                    b.setShort(base + 2, nextSequence);
                    nextSequence = (nextSequence + 1) & 0xffff;
                    b.setInt(base + 8, (int) ssrc);
                }
                return pushBuffer(buf);
            }
        };
    }
}
