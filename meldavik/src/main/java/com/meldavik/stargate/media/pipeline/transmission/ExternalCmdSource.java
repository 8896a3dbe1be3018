package com.meldavik.stargate.media.pipeline.transmission;

import com.meldavik.stargate.media.h264.H264MediaParser;
import com.meldavik.stargate.media.h264.H264NalUnitType;
import com.meldavik.stargate.media.h264.NalUnitHeader;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.threading.LoopingThreadService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run an external command and stream its stdout as an inline H264 stream. The
 * output is split into nal units, with SPS/PPS grouped into the following slice.
 * 
 */
public class ExternalCmdSource extends AbstractSource {
    /**
     * The stream is cut at each start code, which this class always treats as 4 bytes long; SPS
     * and PPS stay in the buffer so they go out in front of the next slice.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ExternalCmdSource.class);

    private Process proc;
    private String[] cmd;
    private InnerRunner runner;
    private String fmtp;
    private float framerate;

    /**
     * The field initialisers read proc, so this runner can only be built after start() has
     * launched the process.
     */
    class InnerRunner extends LoopingThreadService {
        final int readSize = 1024;
        BufferedInputStream is = new BufferedInputStream(proc.getInputStream(), readSize);
        /**
         * Reads the error stream to its end on a thread of its own, so the process never blocks on
         * a full pipe; the text is logged once the process has died.
         */
        final FutureTask<String> err = new FutureTask<>(
            () -> IOUtils.toString(proc.getErrorStream(), StandardCharsets.UTF_8));
        private ByteBuf buf = Unpooled.buffer(readSize);
        /**
         * Where to search from: just past the start code of the current NAL, so the search finds
         * the next start code. It moves further on while SPS/PPS are being grouped.
         */
        private int start = 4;
        private boolean first = true;
        private boolean hasCodec = false;
        private long count = 0;
        /**
         * The launch time until the first slice after the parameter sets restarts it there.
         */
        private DateTime baseDate = DateTime.now();

        @Override
        protected void runOneIteration() throws Exception {
            byte[] input = new byte[readSize];
            int bytes = is.read(input);
            // A read of -1 or 0 is only fatal once the process has exited. Until then the
            // iteration returns and the read is tried again.
            if (bytes <= 0) {
                LOG.info("Proc returned no bytes, {}", proc.isAlive());
                if (!proc.isAlive()) {
                    LOG.warn("Proc died with {}", err.get());
                    this.stopAsync();
                }
                return;
            }
            buf.writeBytes(input, 0, bytes);
            int i = 0;
            while (pushFrame()) {
                i++;
            }
            LOG.trace("Pushed {} nals from read", i);
            SleepUtil.sleepForMillis(1);
        }

        private boolean pushFrame() {
            // Search only once more than start + 10 bytes are buffered; smaller tails wait for the
            // next read.
            if (buf.readableBytes() > start + 10) {
                int idx = H264MediaParser.H264_NAL_MATCHER.indexOf(buf, start);
                if (idx != -1) {
                    byte hdr = buf.getByte(start);
                    NalUnitHeader nal = new NalUnitHeader(hdr);
                    // keep SPS/PPS in the buffer so they go out with the next slice
                    if ((nal.nalUnitType() == H264NalUnitType.SequenceParameterSet)
                        || (nal.nalUnitType() == H264NalUnitType.PictureParameterSet)) {
                        LOG.trace("Grouping {} with next slice", nal.nalUnitType());
                        start = idx + 4;
                        hasCodec = true;
                        return true;
                    } else if (hasCodec && first) {
                        first = false;
                        setFmtp(new H264MediaParser(buf.nioBuffer()).getFmtp());
                        baseDate = DateTime.now();
                    } else {
                        count++;
                    }
                    // The slice runs from this NAL's start code up to the next start code, grouped
                    // SPS/PPS included. It shares memory with buf.
                    WrappedBuffer wrap = WrappedBuffer.wrap(buf.readSlice(idx));
                    // walltime relative stream start + frame/fps
                    DateTime time = baseDate.plus((long) ((1000 * count) / framerate));
                    wrap.setTimeReference(time);
                    LOG.trace("Pushing nal {} size {} time {}", nal.nalUnitType(), idx, time);
                    wrap.setIsCleanPoint(nal.nalUnitType() == H264NalUnitType.CodedSliceIdr);
                    try {
                        pushBuffer(wrap);
                        return true;
                    } finally {
                        ByteBuf nextBuf = Unpooled.buffer(readSize);
                        nextBuf.writeBytes(buf);
                        buf = nextBuf;
                        start = 4;
                    }
                }
            }
            return false;
        }
    }

    public ExternalCmdSource(float framerate, String... cmd) {
        this.framerate = framerate;
        this.cmd = cmd;
    }

    private synchronized void setFmtp(String fmtp) {
        this.fmtp = fmtp;
    }

    /**
     * Blocks until the first slice after the parameter sets is parsed. setFmtp never notifies, so
     * the 100 ms timeout is what rechecks. wait() releases the lock so setFmtp can run.
     */
    public synchronized String getFmtp() throws InterruptedException {
        while (fmtp == null) {
            wait(100);
        }
        LOG.info("Fmtp is {}", fmtp);
        return fmtp;
    }

    @Override
    public void start() {
        super.start();
        try {
            proc = new ProcessBuilder(cmd).start();
            runner = new InnerRunner();
            new Thread(runner.err).start();
            runner.startAsync();
        } catch (IOException e) {
            LOG.warn("Caught exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * runner and proc are only set by a successful start(), so after a failed one only flushing
     * is set.
     */
    @Override
    public void stop() {
        if (runner != null) {
            runner.stopAsync();
            proc.destroy();
        }
        super.stop();
    }
}
