// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.exceptional;

/**
 * A step that takes nothing and may throw, as {@link Suppressor} and {@link Transaction} run them.
 * A method returning a value also fits, its result ignored.
 */
@FunctionalInterface
public interface Action {
    void run() throws Exception;
}
