// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.threading;

import org.slf4j.LoggerFactory;

/**
 * A Runnable whose body may throw; run logs the failure instead of passing it on.
 */
@FunctionalInterface
public interface RunnableWithCatch extends Runnable {
    void runWithCatch() throws Exception;

    @Override
    default void run() {
        try {
            runWithCatch();
        } catch (Exception e) {
            LoggerFactory.getLogger(RunnableWithCatch.class).warn("Uncaught exception in task", e);
        }
    }
}
