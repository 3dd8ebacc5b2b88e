/*
 * Controls a queue of book downloads. A caller registers a DownloadQueueListener, enqueues or
 * dequeues books, asks whether a book is queued and for its DownloadQueueState and progress, and
 * pauses or resumes the current download. createDownloadQueue returns whatever
 * DownloadQueueImpl.get() yields, whereas the other factories in this package construct with new.
 * The nested CppProxy wraps a nonzero native handle and forwards each operation to a matching
 * native method, passing the handle first.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class DownloadQueue {
    /**
     * Accepts null according to its annotation. What a null listener does to one already
     * registered is decided by the implementation.
     */
    public abstract void SetDownloadQueueListener(@CheckForNull DownloadQueueListener downloadQueueListener);
    /**
     * The proxy passes forceDataPlanDownload through to native code unchanged. Use
     * IsBookInDownloadQueue first if the caller needs to know the book's queue membership before
     * the call.
     */
    public abstract void ToggleDownloadForBook(@Nonnull Book book, boolean forceDataPlanDownload);
    public abstract boolean IsBookInDownloadQueue(@Nonnull Book book);
    public abstract @Nonnull DownloadQueueState GetDownloadStateFor(@Nonnull Book book);
    /**
     * Progress comes back as a raw double, and this layer neither scales nor clamps it.
     */
    public abstract double GetDownloadProgressFor(@Nonnull Book book);
    /**
     * Pause and resume take no Book, so they act on whichever book the implementation treats as
     * current.
     */
    public abstract void PauseDownloadCurrentBook();
    public abstract void ResumeDownloadCurrentBook();

    public static @CheckForNull DownloadQueue createDownloadQueue() {
        return DownloadQueueImpl.get();
    }

    private static final class CppProxy extends DownloadQueue
    {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;
        private CppProxy(long nativeRef)
        {
            // Rejecting a zero handle means the native calls below never receive a null reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first call reaches nativeDestroy. A repeat call, or the finalizer after an
            // explicit destroy, returns at once.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Lets a proxy that was never explicitly destroyed still free its native object when
            // collected. The flag keeps this from freeing twice.
            destroy();
            super.finalize();
        }

        @Override
        public void SetDownloadQueueListener(DownloadQueueListener downloadQueueListener)
        {
            // Every override starts with this guard, which fires only when assertions are enabled.
            // Otherwise the call reaches native code even after destroy.
            assert !destroyed.get() : "trying to use a destroyed object";
            native_SetDownloadQueueListener(this.nativeRef, downloadQueueListener);
        }
        private native void native_SetDownloadQueueListener(long _nativeRef, DownloadQueueListener downloadQueueListener);

        @Override
        public void ToggleDownloadForBook(Book book, boolean forceDataPlanDownload)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_ToggleDownloadForBook(this.nativeRef, book, forceDataPlanDownload);
        }
        private native void native_ToggleDownloadForBook(long _nativeRef, Book book, boolean forceDataPlanDownload);

        @Override
        public boolean IsBookInDownloadQueue(Book book)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_IsBookInDownloadQueue(this.nativeRef, book);
        }
        private native boolean native_IsBookInDownloadQueue(long _nativeRef, Book book);

        @Override
        public DownloadQueueState GetDownloadStateFor(Book book)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_GetDownloadStateFor(this.nativeRef, book);
        }
        private native DownloadQueueState native_GetDownloadStateFor(long _nativeRef, Book book);

        @Override 
        public double GetDownloadProgressFor(Book book)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_GetDownloadProgressFor(this.nativeRef, book);
        }
        private native double native_GetDownloadProgressFor(long _nativeRef, Book book);

        @Override
        public void PauseDownloadCurrentBook()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_PauseDownloadCurrentBook(this.nativeRef);
        }
        private native void native_PauseDownloadCurrentBook(long _nativeRef);

        @Override
        public void ResumeDownloadCurrentBook()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_ResumeDownloadCurrentBook(this.nativeRef);
        }
        private native void native_ResumeDownloadCurrentBook(long _nativeRef);
    }
}
