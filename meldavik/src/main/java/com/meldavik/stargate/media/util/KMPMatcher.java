package com.meldavik.stargate.media.util;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

/**
 * Knuth-Morris-Pratt search for a fixed byte pattern, such as a start code, in buffers.
 */
public class KMPMatcher {
    private final byte[] pattern;
    /**
     * failure[i]: length of the longest proper prefix of pattern[0..i] that is also its suffix.
     */
    private final int[] failure;

    public KMPMatcher(byte[] pattern) {
        Preconditions.checkArgument(pattern.length > 0, "Empty pattern");
        this.pattern = pattern.clone();
        this.failure = new int[pattern.length];
        for (int i = 1, k = 0; i < pattern.length; i++) {
            while (k > 0 && pattern[k] != pattern[i]) {
                k = failure[k - 1];
            }
            if (pattern[k] == pattern[i]) {
                k++;
            }
            failure[i] = k;
        }
    }

    /**
     * @param from buffer index to start the search at
     * @return the buffer index (as getByte counts) of the first match at or after from and before
     *     the writer index, or -1
     */
    public int indexOf(ByteBuf buf, int from) {
        return search(buf::getByte, Math.max(from, buf.readerIndex()), buf.writerIndex());
    }

    /**
     * @param from offset from the buffer's position to start the search at
     * @return the offset from the position of the first match before the limit, or -1
     */
    public int indexOf(ByteBuffer buf, int from) {
        int pos = buf.position();
        int idx = search(buf::get, pos + Math.max(from, 0), buf.limit());
        return idx < 0 ? -1 : idx - pos;
    }

    private int search(ByteSource src, int from, int end) {
        for (int i = from, k = 0; i < end; i++) {
            byte b = src.get(i);
            while (k > 0 && pattern[k] != b) {
                k = failure[k - 1];
            }
            if (pattern[k] == b) {
                k++;
            }
            if (k == pattern.length) {
                return i - k + 1;
            }
        }
        return -1;
    }

    @FunctionalInterface
    private interface ByteSource {
        byte get(int index);
    }
}
