package com.evtetec;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

/**
 * DownloadQueue in Java, one per process: full-book packages, one at a time, first in first out.
 * Toggling a book that is in the queue cancels it (cancel requested, then cancelled); otherwise it is queued, unless it
 * is on disk already or the device is off Wi-Fi without forceDataPlanDownload (then the listener is asked to confirm).
 * A finished download is told to the queue's listener and then, as "encryption completed", to the book listeners.
 * Pause stops the running transfer and holds the queue; resume starts that book's transfer again from the start.
 */
final class DownloadQueueImpl extends DownloadQueue {
    static DownloadQueueImpl sInstance;

    /**
     * Volatile, because the listener is read on the run loop thread.
     */
    volatile DownloadQueueListener mListener;

    /** Book id to entry, in queue order; the head is the current book. Guarded by this. */
    private final LinkedHashMap<String, Entry> mQueue = new LinkedHashMap<>();

    private static final class Entry {
        final Book book;
        DownloadQueueState state = DownloadQueueState.DOWNLOADSTARTED;
        double progress;
        /**
         * True while a transfer task exists for this entry. Only the head is ever started.
         */
        boolean running;

        Entry(Book book) {
            this.book = book;
        }
    }

    static synchronized DownloadQueueImpl get() {
        if (sInstance == null) sInstance = new DownloadQueueImpl();
        return sInstance;
    }

    private void post(Consumer<DownloadQueueListener> call) {
        RunLoop.post(() -> {
            // The listener is read when the call runs, not when it is posted. With no listener the
            // call is dropped.
            DownloadQueueListener listener = mListener;
            if (listener != null) call.accept(listener);
        });
    }

    @Override
    public void SetDownloadQueueListener(DownloadQueueListener downloadQueueListener) {
        mListener = downloadQueueListener;
    }

    @Override
    public void ToggleDownloadForBook(Book book, boolean forceDataPlanDownload) {
        // Cancelling comes first, so toggling a queued book always cancels it, even off Wi-Fi.
        if (cancel(book)) return;
        if (books().IsBookDownloaded(book)) return;
        // Nothing is queued here. The book is queued only by a later call with
        // forceDataPlanDownload true, or while on Wi-Fi.
        if (!forceDataPlanDownload && !Core.nativeAccess().IsWifi()) {
            post(l -> l.OnBookDownloadDataPlanConfirmation(book));
            return;
        }
        synchronized (this) {
            // A book already queued is not added again.
            if (mQueue.containsKey(book.getId())) return;
            mQueue.put(book.getId(), new Entry(book));
        }
        next();
    }

    /** Cancels the book's download if it is in the queue (cancel requested now, cancelled when it stopped); false when it is not. */
    boolean cancel(Book book) {
        boolean running;
        synchronized (this) {
            Entry entry = mQueue.get(book.getId());
            if (entry == null) return false;
            // A repeated cancel does nothing but still returns true, so the toggle does not queue
            // the book again.
            if (entry.state == DownloadQueueState.DOWNLOADCANCELING) return true;
            entry.state = DownloadQueueState.DOWNLOADCANCELING;
            running = entry.running;
            // An entry that is not running is removed now. A running entry stays until finish sees
            // DOWNLOADCANCELING.
            if (!running) mQueue.remove(book.getId());
        }
        post(l -> l.OnBookQueueDownloadCancelRequested(book));
        if (running) {
            Assets.cancel("book:" + book.getId());
        } else {
            post(l -> l.OnBookQueueDownloadCanceled(book));
            // The removed entry may have been the head, so the new head is started.
            next();
        }
        return true;
    }

    synchronized boolean isCurrent(Book book) {
        return !mQueue.isEmpty() && mQueue.keySet().iterator().next().equals(book.getId());
    }

    private static BookControllerImpl books() {
        return AppControllerImpl.sInstance.mBook;
    }

    /** Starts the head of the queue unless it runs already or is paused. */
    private void next() {
        Entry entry;
        synchronized (this) {
            if (mQueue.isEmpty()) return;
            entry = mQueue.values().iterator().next();
            // A paused head holds the whole queue until ResumeDownloadCurrentBook.
            if (entry.running || entry.state == DownloadQueueState.DOWNLOADPAUSED) return;
            // running is set under the lock, so two next calls cannot both start the head.
            entry.running = true;
        }
        Core.work(() -> start(entry));
    }

    private void start(Entry entry) {
        Book book = entry.book;
        BookControllerImpl books = books();
        if (!books.IsBookOwned(book)) {
            // the library may not know a purchase or reward yet
            synchronized (this) {
                // State moves only from DOWNLOADSTARTED, so a cancel or pause set meanwhile is
                // kept.
                if (entry.state == DownloadQueueState.DOWNLOADSTARTED) entry.state = DownloadQueueState.DOWNLOADREADBOOK;
            }
            try {
                books.syncLibrary();
            } catch (Http.Failure f) {
                Core.log("library not refreshed before a download", f);
            }
            if (!books.IsBookOwned(book)) {
                // finish still follows the state. A cancel or pause that came during the sync wins
                // over this error.
                finish(entry, new Error(ErrorType.APPLICATION, ErrorCode.FORBIDDEN, "book not owned"));
                return;
            }
            synchronized (this) {
                if (entry.state == DownloadQueueState.DOWNLOADREADBOOK) entry.state = DownloadQueueState.DOWNLOADSTARTED;
            }
        }
        books.fetchBook(book, "", new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                // A transfer with an unknown total reports no progress. For example, 512 of 2048
                // bytes gives 0.25.
                if (total <= 0) return;
                double progress = (double) done / total;
                synchronized (DownloadQueueImpl.this) {
                    entry.progress = progress;
                    // Progress is stored even while pausing or cancelling, but reported only while
                    // started. The first report moves the state to DOWNLOADSTARTPROGRESS.
                    if (entry.state != DownloadQueueState.DOWNLOADSTARTED && entry.state != DownloadQueueState.DOWNLOADSTARTPROGRESS) return;
                    entry.state = DownloadQueueState.DOWNLOADSTARTPROGRESS;
                }
                post(l -> l.OnBookQueueDownloadProgress(book, progress));
            }

            @Override
            public void done(Error error) {
                finish(entry, error);
            }

            @Override
            public void cancelled() {
                finish(entry, null);
            }
        });
        synchronized (this) {
            // a cancel or pause that came before the transfer existed
            if (entry.state == DownloadQueueState.DOWNLOADCANCELING || entry.state == DownloadQueueState.DOWNLOADPAUSED) Assets.cancel("book:" + book.getId());
        }
    }

    /** The end of a transfer: paused (it stays at the head), cancelled, failed or done. */
    private void finish(Entry entry, Error error) {
        Book book = entry.book;
        DownloadQueueState state;
        synchronized (this) {
            entry.running = false;
            state = entry.state;
            // A paused entry stays at the head with progress 0, because resume restarts the
            // transfer from the start.
            if (state == DownloadQueueState.DOWNLOADPAUSED) {
                entry.progress = 0;
                return;
            }
            // The entry is removed before the listeners are told, so they see the book as no
            // longer queued.
            mQueue.remove(book.getId());
        }
        if (state == DownloadQueueState.DOWNLOADCANCELING) {
            // Partial files of a cancelled book are removed.
            BookControllerImpl.delete(Core.file("books/" + book.getId()));
            post(l -> l.OnBookQueueDownloadCanceled(book));
        } else if (error != null) {
            post(l -> l.OnBookQueueDownloadComplete(error, book));
        } else {
            post(l -> l.OnBookQueueDownloadComplete(null, book));
            // Book listeners hear of a successful download only, and only after the queue
            // listener's call was posted.
            books().mListeners.post(l -> l.OnBookEncryptionCompleted(null, book));
        }
        // The next head starts in every case except a pause.
        next();
    }

    @Override
    public synchronized boolean IsBookInDownloadQueue(Book book) {
        return mQueue.containsKey(book.getId());
    }

    @Override
    public synchronized DownloadQueueState GetDownloadStateFor(Book book) {
        Entry entry = mQueue.get(book.getId());
        // A book not in the queue, including a finished one, reports DOWNLOADNOTSTARTED.
        return entry == null ? DownloadQueueState.DOWNLOADNOTSTARTED : entry.state;
    }

    @Override
    public synchronized double GetDownloadProgressFor(Book book) {
        Entry entry = mQueue.get(book.getId());
        return entry == null ? 0 : entry.progress;
    }

    @Override
    public void PauseDownloadCurrentBook() {
        Entry entry;
        synchronized (this) {
            if (mQueue.isEmpty()) return;
            entry = mQueue.values().iterator().next();
            // Only a running head can be paused. A head that is still waiting to start cannot.
            if (!entry.running || entry.state == DownloadQueueState.DOWNLOADCANCELING) return;
            entry.state = DownloadQueueState.DOWNLOADPAUSED;
        }
        Assets.cancel("book:" + entry.book.getId());
    }

    @Override
    public void ResumeDownloadCurrentBook() {
        synchronized (this) {
            if (mQueue.isEmpty()) return;
            Entry entry = mQueue.values().iterator().next();
            // While a paused transfer has not yet reached finish, resume is ignored and must be
            // called again.
            if (entry.state != DownloadQueueState.DOWNLOADPAUSED || entry.running) return;
            entry.state = DownloadQueueState.DOWNLOADSTARTED;
        }
        next();
    }
}
