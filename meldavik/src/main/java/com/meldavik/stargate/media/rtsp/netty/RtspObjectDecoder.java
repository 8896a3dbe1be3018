package com.meldavik.stargate.media.rtsp.netty;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtsp.RtspMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.PrematureChannelClosureException;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Decodes a stream of RTSP messages and interleaved frames. A message is read whole: initial line,
 * headers up to the empty line, then a body of Content-Length bytes; the subclass makes the message
 * from the initial line. A message that cannot be read becomes {@link #createInvalidMessage()}
 * with a failed decoder result, as does a message cut short by the end of the stream. An
 * interleaved frame ('$', channel, 16-bit length, payload) becomes a {@link WrappedBuffer} with its
 * channel set.
 */
public abstract class RtspObjectDecoder extends ByteToMessageDecoder {

    public static final HttpResponseStatus UNKNOWN_STATUS = new HttpResponseStatus(999, "Unknown");

    private static final byte INTERLEAVED_MARKER = '$';
    private static final int INTERLEAVED_HEADER_LENGTH = 4;

    /**
     * @param initialLine the first line split at white space into at most three parts
     */
    protected abstract RtspMessage createMessage(String[] initialLine) throws Exception;

    protected abstract RtspMessage createInvalidMessage();

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Line ends left between messages are skipped.
        while (in.isReadable() && isLineEnd(in.getByte(in.readerIndex()))) {
            in.skipBytes(1);
        }
        if (!in.isReadable()) {
            return;
        }
        if (in.getByte(in.readerIndex()) == INTERLEAVED_MARKER) {
            decodeInterleaved(in, out);
            return;
        }
        int headerEnd = findHeaderEnd(in);
        if (headerEnd == -1) {
            return;
        }
        String head = in.toString(in.readerIndex(), headerEnd - in.readerIndex(), StandardCharsets.UTF_8);
        RtspMessage msg;
        int contentLength;
        try {
            String[] lines = head.split("\r?\n");
            msg = createMessage(lines[0].trim().split("\\s+", 3));
            for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0) {
                    throw new IllegalArgumentException("Malformed header line: " + lines[i]);
                }
                msg.headers().add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
            String length = msg.headers().get("Content-Length");
            contentLength = length == null ? 0 : Integer.parseInt(length.trim());
            if (contentLength < 0) {
                throw new IllegalArgumentException("Negative Content-Length: " + length);
            }
        } catch (Exception ex) {
            in.readerIndex(headerEnd);
            out.add(invalid(ex));
            return;
        }
        // The whole body must be there before anything is consumed.
        if (in.readableBytes() < headerEnd - in.readerIndex() + contentLength) {
            return;
        }
        in.readerIndex(headerEnd);
        if (contentLength > 0) {
            msg.setContent(Unpooled.copiedBuffer(in.readSlice(contentLength)));
        }
        out.add(msg);
    }

    /**
     * At the end of the stream, bytes of a message not yet complete give an invalid message.
     */
    @Override
    protected void decodeLast(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        super.decodeLast(ctx, in, out);
        if (in.isReadable()) {
            in.skipBytes(in.readableBytes());
            out.add(invalid(new PrematureChannelClosureException("Connection closed inside a message")));
        }
    }

    private RtspMessage invalid(Exception cause) {
        RtspMessage msg = createInvalidMessage();
        msg.setDecoderResult(DecoderResult.failure(cause));
        return msg;
    }

    private static void decodeInterleaved(ByteBuf in, List<Object> out) {
        if (in.readableBytes() < INTERLEAVED_HEADER_LENGTH) {
            return;
        }
        int length = in.getUnsignedShort(in.readerIndex() + 2);
        if (in.readableBytes() < INTERLEAVED_HEADER_LENGTH + length) {
            return;
        }
        byte channel = in.getByte(in.readerIndex() + 1);
        in.skipBytes(INTERLEAVED_HEADER_LENGTH);
        byte[] payload = new byte[length];
        in.readBytes(payload);
        WrappedBuffer buf = WrappedBuffer.wrap(payload);
        buf.setChannel(channel);
        out.add(buf);
    }

    /**
     * @return the index just past the empty line that ends the headers, or -1 if it has not arrived
     */
    private static int findHeaderEnd(ByteBuf in) {
        int newlines = 0;
        for (int i = in.readerIndex(); i < in.writerIndex(); i++) {
            byte b = in.getByte(i);
            if (b == '\n') {
                if (++newlines == 2) {
                    return i + 1;
                }
            } else if (b != '\r') {
                newlines = 0;
            }
        }
        return -1;
    }

    private static boolean isLineEnd(byte b) {
        return b == '\r' || b == '\n';
    }

}
