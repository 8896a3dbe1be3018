// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.threading;

import com.meldavik.vms.util.Resource;

/**
 * Sets the current thread's context class loader to a class's loader until closed, then restores
 * the previous one.
 */
public final class ThreadClassLoaderBlock implements Resource {
    private final Thread thread = Thread.currentThread();
    private final ClassLoader previous = thread.getContextClassLoader();

    private ThreadClassLoaderBlock(Class<?> cls) {
        thread.setContextClassLoader(cls.getClassLoader());
    }

    public static ThreadClassLoaderBlock begin(Class<?> cls) {
        return new ThreadClassLoaderBlock(cls);
    }

    @Override
    public void close() {
        thread.setContextClassLoader(previous);
    }
}
