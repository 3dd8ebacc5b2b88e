/*
 * Abstract run loop with a single operation, Update. The static factory returns the Java-side
 * ThreadPoolRunLoopImpl. The private CppProxy subclass instead forwards Update to a native object
 * and frees it once through an atomic destroyed flag.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

public abstract class ThreadPoolRunLoop {

    @CheckForNull
    public static ThreadPoolRunLoop createThreadPool() {
        // Builds a new ThreadPoolRunLoopImpl on every call, so a caller that needs one shared loop
        // must keep the returned reference.
        return new ThreadPoolRunLoopImpl();
    }

    public abstract void Update();

    private static final class CppProxy extends ThreadPoolRunLoop
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap lets nativeDestroy run at most once, even when destroy is called
            // explicitly and again from finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void Update()
        {
            // Skipped unless assertions are enabled with -ea.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_Update(this.nativeRef);
        }
        private native void native_Update(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
