// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.threading;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A re-entrant lock taken in try-with-resources. Once destroyed it can no longer be taken.
 */
public class AdvancedLock {
    private final ReentrantLock lock = new ReentrantLock();
    private volatile boolean destroyed;

    /**
     * Waits up to the given time for the lock.
     *
     * @return a resource that releases the lock
     * @throws UncheckedTimeoutException if the wait runs out or is interrupted
     * @throws IllegalStateException if the lock was destroyed
     */
    public Resource tryLock(long time, TimeUnit unit) {
        Preconditions.checkState(!destroyed, "Lock has been destroyed");
        try {
            if (!lock.tryLock(time, unit)) {
                throw new UncheckedTimeoutException("Lock not acquired within " + time + " " + unit);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UncheckedTimeoutException("Interrupted while waiting for the lock", e);
        }
        if (destroyed) {
            lock.unlock();
            throw new IllegalStateException("Lock has been destroyed");
        }
        return lock::unlock;
    }

    /**
     * Waits for the current holder, if any, to release the lock, then refuses every later
     * tryLock.
     */
    public void destroy() {
        lock.lock();
        try {
            destroyed = true;
        } finally {
            lock.unlock();
        }
    }
}
