/*
 * Forwards buffers unchanged while checking that their time references strictly increase when
 * forward is set, or strictly decrease otherwise; testAssertions throws IllegalStateException if
 * any step broke that order.
 */
package com.meldavik.vms.media.test.utils;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class VerifyTimeDirectionTransform extends AbstractTransform implements TestTransform {

    private DateTime last = null;
    private AtomicBoolean monotonic = new AtomicBoolean(true);
    private boolean forward;

    public VerifyTimeDirectionTransform(boolean forward) {
        this.forward = forward;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        // The first buffer has no predecessor and only sets last.
        if(last != null) {
            if(forward) {
                // isBefore and isAfter are strict, so two buffers both at 10:00 fail in either
                // direction, and the flag never returns to true once false.
                monotonic.compareAndSet(true, last.isBefore(buf.getTimeReferenceOpt().get()));
            } else {
                monotonic.compareAndSet(true, last.isAfter(buf.getTimeReferenceOpt().get()));
            }
        }
        last = buf.getTimeReferenceOpt().get();
        pushBuffer(buf);
        return true;
    }

    @Override
    public void testAssertions() {
        Preconditions.checkState(monotonic.get(), "Stream times were not monotonic");
    }
}
