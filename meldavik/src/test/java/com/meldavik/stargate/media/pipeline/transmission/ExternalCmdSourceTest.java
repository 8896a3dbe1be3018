package com.meldavik.stargate.media.pipeline.transmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ExternalCmdSourceTest {
    /**
     * 160x120 baseline H.264 at 10 fps, 10 frames, an IDR every 5, SEI removed and every start
     * code four bytes long (ffmpeg testsrc, libx264).
     */
    private static final String SAMPLE = "src/test/resources/testsrc-160x120.h264";

    @Test(timeout = 20000)
    public void pushesSlicesWithParameterSetsAndFmtp() throws Exception {
        ExternalCmdSource src = new ExternalCmdSource(10f, "cat", SAMPLE);
        List<WrappedBuffer> slices = new CopyOnWriteArrayList<>();
        src.setLinkOut((FunctionalSink) slices::add);
        src.start();
        try {
            assertTrue(src.getFmtp().matches("96 packetization-mode=1;profile-level-id=42C00A;sprop-parameter-sets=Z0LAC[^,]+,aM[^,]+"));
            while (slices.size() < 9) {
                Thread.sleep(10);
            }
        } finally {
            src.stop();
        }
        // the last slice has no start code after it, so it stays unsent
        for (int i = 0; i < 9; i++) {
            WrappedBuffer slice = slices.get(i);
            int firstType = slice.getBufferForRead().getByte(4) & 0x1f;
            assertEquals(i % 5 == 0 ? 7 : 1, firstType);
            assertEquals(i % 5 == 0, slice.getIsCleanPoint().get());
            assertEquals(100 * i, slice.getTimeReferenceOpt().get().getMillis() - slices.get(0).getTimeReferenceOpt().get().getMillis());
        }
    }

    /**
     * 100 kB on stderr, more than the pipe holds, and a delimiter NAL before the SPS: the
     * delimiter goes out alone, then the slices follow.
     */
    @Test(timeout = 20000)
    public void drainsStderrAndPushesNalBeforeParameterSets() throws Exception {
        ExternalCmdSource src = new ExternalCmdSource(10f, "sh", "-c",
            "head -c 100000 /dev/zero >&2; printf '\\0\\0\\0\\1\\11\\20'; cat " + SAMPLE);
        List<WrappedBuffer> nals = new CopyOnWriteArrayList<>();
        src.setLinkOut((FunctionalSink) nals::add);
        src.start();
        try {
            src.getFmtp();
            while (nals.size() < 10) {
                Thread.sleep(10);
            }
        } finally {
            src.stop();
        }
        assertEquals(9, nals.get(0).getBufferForRead().getByte(4) & 0x1f);
        assertEquals(7, nals.get(1).getBufferForRead().getByte(4) & 0x1f);
    }

    @Test
    public void failedLaunchReachesCaller() {
        ExternalCmdSource src = new ExternalCmdSource(10f, "no-such-command");
        assertThrows(RuntimeException.class, src::start);
        src.stop();
    }
}
