// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.exceptional;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Runs a sequence of steps, each one even after an earlier one failed, and collects the failures.
 * {@link #finish()} then throws the first with the others suppressed on it, or
 * {@link #suppress(BiConsumer)} only logs them.
 */
public final class Suppressor {
    private final List<Exception> failures = new ArrayList<>();

    private Suppressor() {
    }

    public static Suppressor start() {
        return new Suppressor();
    }

    public Suppressor doSuppressed(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            failures.add(e);
        }
        return this;
    }

    public Suppressor conditionallyDoSuppressed(boolean condition, Action action) {
        return condition ? doSuppressed(action) : this;
    }

    public <T> Suppressor doSuppressedForEach(Iterable<? extends T> items, Acceptor<? super T> action) {
        for (T item : items) {
            doSuppressed(() -> action.accept(item));
        }
        return this;
    }

    /**
     * Throws the first failure, if any, with the later ones suppressed on it. A checked failure is
     * wrapped in a RuntimeException.
     */
    public void finish() {
        finish(RuntimeException.class);
    }

    /**
     * As {@link #finish()}, but a first failure of the given type is thrown as it is.
     */
    <E extends Exception> void finish(Class<E> type) throws E {
        if (failures.isEmpty()) {
            return;
        }
        Exception first = failures.get(0);
        failures.subList(1, failures.size()).forEach(first::addSuppressed);
        Throwables.throwIfInstanceOf(first, type);
        Throwables.throwIfUnchecked(first);
        throw new RuntimeException(first);
    }

    /**
     * Hands each failure to the logger instead of throwing, for example {@code suppress(LOG::warn)}.
     */
    public void suppress(BiConsumer<String, Throwable> logger) {
        failures.forEach(e -> logger.accept("Suppressed failure", e));
    }
}
