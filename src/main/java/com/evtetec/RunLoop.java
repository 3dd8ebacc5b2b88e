package com.evtetec;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * The process-wide callback queue. Every listener call of the core goes through
 * {@link #post(Runnable)} and runs later inside ThreadPoolRunLoop.Update() on the thread that calls it (the app's
 * 500 ms Timer): never synchronously inside an API call, one at a time, in posting order. Each callback is guarded:
 * a Throwable is logged and the next callback runs. One Update runs at most the callbacks queued when it began
 * (and at most {@link #MAX_PER_UPDATE}); callbacks posted meanwhile wait for the next Update.
 * {@link Listeners} holds a controller's listeners and posts one guarded callback per listener.
 */
final class RunLoop {
    static final int MAX_PER_UPDATE = 200;

    private static final BlockingQueue<Runnable> sQueue = new LinkedBlockingQueue<>();
    private static final Object sDrainLock = new Object();

    private RunLoop() {
    }

    static void post(Runnable callback) {
        sQueue.add(callback);
    }

    /** Runs the callbacks queued at entry (at most MAX_PER_UPDATE); returns how many ran. */
    static int drain() {
        // Serialises concurrent Update calls, so callbacks still run one at a time and in order.
        synchronized (sDrainLock) {
            // The count is fixed at entry, so callbacks posted by running callbacks wait for the
            // next Update and a callback that posts again cannot loop forever. With 350 queued,
            // this Update runs 200 and the next runs 150.
            int count = Math.min(sQueue.size(), MAX_PER_UPDATE);
            for (int i = 0; i < count; i++) {
                Runnable callback = sQueue.poll();
                // clear() can empty the queue meanwhile; i callbacks have run.
                if (callback == null) return i;
                try {
                    callback.run();
                } catch (Throwable t) {
                    Core.log("listener callback threw", t);
                }
            }
            return count;
        }
    }

    static void clear() {
        sQueue.clear();
    }

    /** The listeners of one controller: add ignores null and duplicates; post queues one callback per listener. */
    static final class Listeners<L> {
        private final CopyOnWriteArrayList<L> mListeners = new CopyOnWriteArrayList<>();

        void add(L listener) {
            if (listener != null) mListeners.addIfAbsent(listener);
        }

        void remove(L listener) {
            mListeners.remove(listener);
        }

        void post(Consumer<L> call) {
            // The copy-on-write list is iterated as a snapshot, so the listeners present at post
            // time are the ones called, even if a callback adds or removes one.
            for (L listener : mListeners) RunLoop.post(() -> call.accept(listener));
        }
    }
}
