/*
 * Exposes get for one book id, two static factories that build a RestServiceBookImpl with or
 * without a BookListener, and a private CppProxy that forwards get to native code with its handle.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class RestServiceBook {

    public abstract void get(@Nonnull String RestServiceBook_bookId);

    @CheckForNull

    public static RestServiceBook createRestServiceBook() {
        // Passes null as the listener, which makes this the same as
        // createRestServiceBookWithListener(null).
        return new RestServiceBookImpl(null);
    }

    @CheckForNull

    public static RestServiceBook createRestServiceBookWithListener(@CheckForNull BookListener RestServiceBook_listener) {
        // Each call builds a new instance, and the listener, null allowed, is handed to the
        // constructor unchanged.
        return new RestServiceBookImpl(RestServiceBook_listener);
    }

    private static final class CppProxy extends RestServiceBook
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first destroy call sees false and releases the native object; later calls,
            // including the one from finalize, do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void get(String RestServiceBook_bookId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_get(this.nativeRef, RestServiceBook_bookId);
        }
        private native void native_get(long _nativeRef, String RestServiceBook_bookId);
    }
}
