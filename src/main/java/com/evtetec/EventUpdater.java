/*
 * Start and stop control for an update thread. createEventUpdater builds a new EventUpdaterImpl on
 * each call, so two calls give two independent updaters. CppProxy forwards both calls to native
 * code through a handle that is checked to be nonzero at construction and freed once, by destroy
 * or by the finalizer.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

public abstract class EventUpdater {
    public abstract void StartUpdateThread();
    public abstract void StopUpdateThread();

    public static @CheckForNull EventUpdater createEventUpdater() {
        return new EventUpdaterImpl();
    }

    private static final class CppProxy extends EventUpdater
    {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;
        private CppProxy(long nativeRef)
        {
            // A zero handle fails fast here rather than being passed to native start or stop.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // The atomic flag lets only the first destroy free the native object, even when the
            // finalizer calls destroy again.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void StartUpdateThread()
        {
            // Checked only when assertions are enabled. Otherwise a call after destroy still goes
            // to native code.
            assert !destroyed.get() : "trying to use a destroyed object";
            native_StartUpdateThread(this.nativeRef);
        }
        private native void native_StartUpdateThread(long _nativeRef);

        @Override
        public void StopUpdateThread()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_StopUpdateThread(this.nativeRef);
        }
        private native void native_StopUpdateThread(long _nativeRef);
    }
}
