// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util;

/**
 * An {@link AutoCloseable} whose close throws nothing, so a lambda can serve as one in
 * try-with-resources.
 */
@FunctionalInterface
public interface Resource extends AutoCloseable {
    @Override
    void close();
}
