package com.meldavik.vms.media.test.utils;

import com.meldavik.stargate.media.pipeline.Transform;

/**
 * A special kind of {@link Transform} that can be used during tests to verify consistency of
 * the stream.
 *
 */
public interface TestTransform extends Transform {
    /**
     * Test postconditions for this transform. This transform will raise an exception
     * if the postconditions that it is testing are broken.
     */
    void testAssertions();
}
