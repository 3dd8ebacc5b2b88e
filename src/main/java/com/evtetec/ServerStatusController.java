/*
 * Exposes server-status operations to Java as an abstract class; its nested CppProxy subclass
 * forwards each call to a native object identified by a long handle. The two static setters pass
 * configuration straight to Core and are not tied to any instance. The instance methods return
 * nothing. ServerStatusControllerListener declares callbacks named after three of them. The proxy
 * keeps one destroyed flag that destroy, finalize and every forwarding method share, so the native
 * object is released once.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class ServerStatusController {

    /**
     * Forwards the URL to Core without any validation.
     */
    public static void setUrlService(@Nonnull String url) {
        Core.setServiceUrl(url);
    }

    /**
     * Passes the count unchanged to Core.setMaxWorkers; with no range check here, zero or negative
     * values reach Core as given.
     */
    public static void setMaxLoadingWorker(int maxLoadingWorker) {
        Core.setMaxWorkers(maxLoadingWorker);
    }

    public abstract void AddServerStatusControllerListener(@CheckForNull ServerStatusControllerListener listener);

    public abstract void GetServerStatus();

    public abstract void GetVersionInfo();

    public abstract void GetGeolocate();

    public abstract void InitializeCache();

    /**
     * Native-backed implementation; the private constructor means instances come only from inside
     * this class or through JNI.
     */
    private static final class CppProxy extends ServerStatusController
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
            // getAndSet swaps atomically and returns the old value, so nativeDestroy runs for only
            // the first caller. This holds whether two threads race or destroy runs before
            // finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws Throwable
        {
            // Backstop release for a proxy whose owner never called destroy; finalize runs
            // whenever the collector decides, so explicit destroy is the predictable path.
            destroy();
            super.finalize();
        }
        @Override
        public void AddServerStatusControllerListener(ServerStatusControllerListener listener)
        {
            // Checked only when assertions are enabled with -ea.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_AddServerStatusControllerListener(this.nativeRef, listener);
        }
        private native void native_AddServerStatusControllerListener(long _nativeRef, ServerStatusControllerListener listener);

        @Override
        public void GetServerStatus()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetServerStatus(this.nativeRef);
        }
        private native void native_GetServerStatus(long _nativeRef);

        @Override
        public void GetVersionInfo()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetVersionInfo(this.nativeRef);
        }
        private native void native_GetVersionInfo(long _nativeRef);

        @Override
        public void GetGeolocate()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetGeolocate(this.nativeRef);
        }
        private native void native_GetGeolocate(long _nativeRef);

        @Override
        public void InitializeCache()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_InitializeCache(this.nativeRef);
        }
        private native void native_InitializeCache(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
