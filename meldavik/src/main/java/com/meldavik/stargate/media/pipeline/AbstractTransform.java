package com.meldavik.stargate.media.pipeline;

/**
 * Base of transforms: the output linkage and flushing of AbstractSource, with writeBuffer left to
 * the subclass.
 */
public abstract class AbstractTransform extends AbstractSource implements Transform {
}
