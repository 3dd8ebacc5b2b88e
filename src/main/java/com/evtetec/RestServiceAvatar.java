/*
 * Exposes one operation, get, plus a static factory that builds a RestServiceAvatarImpl around a
 * listener, and a private CppProxy that forwards get to native code. RestServiceAvatarListener
 * declares update, which takes a list of Avatar.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

public abstract class RestServiceAvatar {

    public abstract void get();

    @CheckForNull

    public static RestServiceAvatar createRestServiceAvatar(@CheckForNull RestServiceAvatarListener RestServiceAvatar_listener) {
        // Always constructs a new RestServiceAvatarImpl and passes the listener on unchanged, null
        // included.
        return new RestServiceAvatarImpl(RestServiceAvatar_listener);
    }

    /**
     * Same handle and destroyed-flag lifecycle as ProductController.CppProxy: a non-zero handle, a
     * release in destroy that happens at most once, and an assertion before each forwarded call.
     */
    private static final class CppProxy extends RestServiceAvatar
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
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void get()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_get(this.nativeRef);
        }
        private native void native_get(long _nativeRef);
    }
}
