// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.threading;

import com.google.common.util.concurrent.AbstractExecutionThreadService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Guava service that, once started with startAsync, calls {@link #runOneIteration()} over and
 * over on its own thread until stopAsync, then calls shutDown. An exception from an iteration ends
 * the loop and is logged.
 */
public abstract class LoopingThreadService extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(LoopingThreadService.class);

    protected abstract void runOneIteration() throws Exception;

    @Override
    protected final void run() {
        try {
            while (isRunning()) {
                runOneIteration();
            }
        } catch (Exception e) {
            LOG.warn("Loop of {} ended by an exception", serviceName(), e);
        }
    }

    @Override
    protected String serviceName() {
        return getClass().getName();
    }
}
