/*
 * Forwards every buffer unchanged while recording whether all were clean points; testAssertions
 * throws IllegalStateException if any was not.
 */
package com.meldavik.vms.media.test.utils;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.concurrent.atomic.AtomicBoolean;

public class VerifyIFrameOnlyTransform extends AbstractTransform implements TestTransform {

    private AtomicBoolean allClean = new AtomicBoolean(true);

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        // compareAndSet only changes the value while it is still true, so one non-clean buffer
        // makes it false for good.
        allClean.compareAndSet(true,buf.getIsCleanPoint().get());
        pushBuffer(buf);
        return true;
    }

    @Override
    public void testAssertions() {
        Preconditions.checkState(allClean.get(), "Not all frames were I-frames");
    }
}
