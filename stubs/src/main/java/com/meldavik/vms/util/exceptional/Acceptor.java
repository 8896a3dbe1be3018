// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.exceptional;

/**
 * A consumer whose accept may throw.
 */
@FunctionalInterface
public interface Acceptor<T> {
    void accept(T t) throws Exception;
}
