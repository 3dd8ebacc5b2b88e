/*
 * Abstract handle that opens and closes a database connection named by a path. createDbAccess
 * builds a new DbAccessImpl on every call, so callers get no shared instance through it. The
 * nested CppProxy forwards both calls to native methods, passing a native handle that it owns and
 * frees at most once.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class DbAccess {
    public abstract void OpenDatabaseConnection(@Nonnull String dbPath);
    public abstract void CloseDatabaseConnection(@Nonnull String dbPath);

    public static @CheckForNull DbAccess createDbAccess() {
        return new DbAccessImpl();
    }

    private static final class CppProxy extends DbAccess
    {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;
        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected here, so every later native call receives a nonzero
            // reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet lets only the first caller reach nativeDestroy. A second destroy, or the
            // finalizer after an explicit destroy, returns early instead of freeing twice.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void OpenDatabaseConnection(String dbPath)
        {
            // This check runs only when Java assertions are enabled with -ea. Without them the
            // call goes straight to the native method.
            assert !destroyed.get() : "trying to use a destroyed object";
            native_OpenDatabaseConnection(this.nativeRef, dbPath);
        }
        private native void native_OpenDatabaseConnection(long _nativeRef, String dbPath);

        @Override
        public void CloseDatabaseConnection(String dbPath)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_CloseDatabaseConnection(this.nativeRef, dbPath);
        }
        private native void native_CloseDatabaseConnection(long _nativeRef, String dbPath);
    }
}
