// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.exceptional;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects rollback actions while something is built up. Unless {@link #end()} ran, close runs them
 * newest first, every one even after a failure, then throws the first failure (as E when it is one,
 * otherwise unchecked) with the others suppressed.
 */
public final class Transaction<E extends Exception> implements AutoCloseable {
    private final Class<E> type;
    private final Deque<Action> rollbacks = new ArrayDeque<>();
    private boolean ended;

    private Transaction(Class<E> type) {
        this.type = type;
    }

    public static Transaction<RuntimeException> begin() {
        return begin(RuntimeException.class);
    }

    public static <E extends Exception> Transaction<E> begin(Class<E> type) {
        return new Transaction<>(type);
    }

    public void registerRollbackAction(Action action) {
        rollbacks.push(action);
    }

    public <T> void registerRollbackAction(Acceptor<? super T> action, T argument) {
        rollbacks.push(() -> action.accept(argument));
    }

    /**
     * Commits: close no longer rolls back.
     */
    public void end() {
        ended = true;
    }

    @Override
    public void close() throws E {
        if (ended) {
            return;
        }
        Suppressor suppressor = Suppressor.start();
        while (!rollbacks.isEmpty()) {
            suppressor.doSuppressed(rollbacks.pop());
        }
        suppressor.finish(type);
    }
}
