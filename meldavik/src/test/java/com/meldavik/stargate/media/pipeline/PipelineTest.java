/*
 * Tests a whole pipeline of a source, a two-member transform fragment and a recording sink,
 * checking copy-on-write, kept flags, diagnostic frames, flushing and both kinds of stop.
 */
package com.meldavik.stargate.media.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PipelineTest {

    /**
     * A source pushes through a transform fragment that upper-cases a copy-on-write view into a
     * sink; flushing drops buffers, and a stop can keep the sinks open.
     */
    @Test
    public void sourceThroughTransformsToSink() {
        AbstractSource source = new AbstractSource();
        AbstractTransform upper = new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                WrappedBuffer out = WrappedBuffer.wrap(buf);
                // The write view must be a private copy: the later check that data[0] is still 'a'
                // fails if upper-casing writes through to the caller's array.
                out.getBufferForWrite().setByte(0, Character.toUpperCase(buf.getBufferForRead().getByte(0)));
                return pushBuffer(out);
            }
        };
        AbstractTransform tag = new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                return pushBuffer(buf.setFlag("tagged"));
            }
        };
        List<WrappedBuffer> received = new ArrayList<>();
        AtomicInteger sinkStops = new AtomicInteger();
        Sink sink = new Sink() {
            @Override
            public boolean writeBuffer(WrappedBuffer buf) {
                // List.add returns true, so the sink accepts every buffer, and the pushes below
                // see that true come back through the chain.
                return received.add(buf);
            }

            @Override
            public void stop() {
                sinkStops.incrementAndGet();
            }
        };
        Pipeline pipeline = Pipeline.builder().source(source, "test")
            .transform(PipelineTransformFragment.builder().source(upper).transform(tag).build())
            .sink(sink).build();
        pipeline.start();

        byte[] data = {'a', 'b'};
        WrappedBuffer in = WrappedBuffer.wrap(data);
        // Set so the test can see the clean-point mark survive both transforms, including the copy
        // made by upper.
        in.setIsCleanPoint(true);
        assertTrue(source.pushBuffer(in));
        assertEquals(1, received.size());
        assertArrayEquals(new byte[] {'A', 'b'}, ByteBufUtil.getBytes(received.get(0).getBufferForRead()));
        assertEquals('a', data[0]);
        assertTrue(received.get(0).hasFlag("tagged") && received.get(0).getIsCleanPoint().get());
        // source, analyst and fragment members each added a diagnostic frame
        assertEquals(4, received.get(0).getDiagnosticFrames().size());

        pipeline.setFlushing(true);
        // While flushing the push still returns true, yet nothing reaches the sink, so after the
        // third push only 2 buffers are received.
        assertTrue(source.pushBuffer(WrappedBuffer.wrap(data)));
        pipeline.setFlushing(false);
        assertTrue(source.pushBuffer(WrappedBuffer.wrap(data)));
        assertEquals(2, received.size());

        // stop(true) leaves the sinks open, so the sink's stop is not called; the plain stop()
        // afterwards reaches it once.
        pipeline.stop(true);
        assertEquals(0, sinkStops.get());
        pipeline.stop();
        assertEquals(1, sinkStops.get());
    }
}
