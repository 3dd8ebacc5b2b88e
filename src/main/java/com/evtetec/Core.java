package com.evtetec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide state of the Java core (static; no instance).
 * <ul>
 * <li>{@link #config()}, {@link #nativeAccess()}: what createAppController was given (nativeAccess never null).</li>
 * <li>{@link #serviceUrl()}: REST base, the last non-blank setUrlService value else config.getServiceUrl(), with a
 * trailing '/'.</li>
 * <li>{@link #store()}: the JSON store (see Store). {@link #userId()}: userId of the store's "user" object, or "".</li>
 * <li>{@link #file(String)}: a file under config.getInternalStoragePath().</li>
 * <li>{@link #work(Runnable)}: runs a task on the worker pool (network, disk); a Throwable is logged.
 * Listener calls never go here: post them with RunLoop.</li>
 * <li>{@link #attempt(Request)}: runs the blocking part of such a task; the error of its Http.Failure, or null.</li>
 * <li>{@link #defer(String, String, JSONObject)}: keeps a server write in the store's "outbox"; {@link #tick()}
 * (EventUpdater thread, about once a second) sends the outbox in order while the last request succeeded, drops an
 * entry the server refuses, runs the {@link #onTick(Runnable)} hooks and saves the store when it changed.</li>
 * </ul>
 */
final class Core {
    private static final Logger LOG = Logger.getLogger("com.evtetec");
    /**
     * Used whenever no native access was given, so nativeAccess() never returns null. IsWifi
     * answers true, so downloads start without asking for data-plan confirmation.
     */
    private static final NativeAccess NO_NATIVE_ACCESS = new NativeAccess() {
        @Override public User GetKeychainUser() { return null; }
        @Override public boolean CanRetrieveAccountFromCloud() { return false; }
        @Override public User RetrieveCurrentUserFromCloud() { return null; }
        @Override public String GetFuseParameter(String datoParam) { return ""; }
        @Override public void StartFuseSession() { }
        @Override public boolean IsWifi() { return true; }
        @Override public void LogDisneyLoginCompleted(boolean success) { }
        @Override public String GetIDFV() { return ""; }
    };

    private static volatile ApplicationConfig sConfig;
    private static volatile NativeAccess sNativeAccess = NO_NATIVE_ACCESS;
    private static volatile String sServiceUrl;
    private static final Store sStore = new Store();
    private static final List<Runnable> sTickHooks = new CopyOnWriteArrayList<>();
    private static final ThreadPoolExecutor sWorkers = newPool(4);

    /** The blocking part of a Core.work task that may fail on the server. */
    interface Request {
        void run() throws Http.Failure;
    }

    private Core() {
    }

    /** Called by createAppController (each call): keeps the config and native access. */
    static void configure(ApplicationConfig config, NativeAccess nativeAccess) {
        // first must be read before sConfig is set, and file() needs sConfig, so these lines must
        // stay in this order. The tmp folder is cleared only by the first configure after start or
        // reset.
        boolean first = sConfig == null;
        sConfig = config;
        sNativeAccess = nativeAccess != null ? nativeAccess : NO_NATIVE_ACCESS;
        if (first) {
            // partial downloads of an earlier run
            File[] parts = file("tmp").listFiles();
            // listFiles gives null when tmp does not exist. Only its direct entries are deleted,
            // and File.delete does not remove a directory that still has entries in it.
            if (parts != null) for (File part : parts) part.delete();
        }
    }

    static ApplicationConfig config() {
        return sConfig;
    }

    static NativeAccess nativeAccess() {
        return sNativeAccess;
    }

    static void setServiceUrl(String url) {
        // A null or blank value keeps the earlier URL, so a set URL can only be replaced, never
        // cleared.
        if (url != null && !url.trim().isEmpty()) sServiceUrl = url.trim();
    }

    static String serviceUrl() {
        String url = sServiceUrl;
        if (url == null && sConfig != null) url = sConfig.getServiceUrl();
        if (url == null) url = "";
        // For example, "api/v1" becomes "api/v1/". With no URL at all the result is "/".
        return url.endsWith("/") ? url : url + "/";
    }

    /** The store; opened at its default place (beside the files dir) when nothing opened it yet. */
    static Store store() {
        // The store is opened lazily on first use after configure. Before configure, the unopened
        // store is returned.
        if (!sStore.isOpen() && sConfig != null) {
            // For example, an internal storage path ".../app/files" gives ".../app/dsh.db".
            sStore.open(new File(new File(sConfig.getInternalStoragePath()).getParentFile(), "dsh.db").getPath());
        }
        return sStore;
    }

    static String userId() {
        Store store = store();
        // This is the same store monitor that defer and flushOutbox lock.
        synchronized (store) {
            Object user = store.get("user");
            // A missing or non-object "user" gives "", so Http sends no X-User-Id.
            return user instanceof JSONObject ? Json.str((JSONObject) user, "userId") : "";
        }
    }

    static File file(String relativePath) {
        // sConfig must be set, so this cannot be called before configure.
        return new File(sConfig.getInternalStoragePath(), relativePath);
    }

    static void setMaxWorkers(int count) {
        // Counts below 1 are ignored.
        if (count < 1) return;
        synchronized (sWorkers) {
            // ThreadPoolExecutor refuses a core size above the maximum. When growing, the maximum
            // is raised first; when shrinking, the core size is lowered first.
            if (count > sWorkers.getMaximumPoolSize()) {
                sWorkers.setMaximumPoolSize(count);
                sWorkers.setCorePoolSize(count);
            } else {
                sWorkers.setCorePoolSize(count);
                sWorkers.setMaximumPoolSize(count);
            }
        }
    }

    static void work(Runnable task) {
        // The queue is unbounded, so execute does not reject a task. Tasks wait while all workers
        // are busy.
        sWorkers.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                log("worker task failed", t);
            }
        });
    }

    /** Runs request; the error of its Http.Failure, null when it succeeded (anything else it throws goes on). */
    static Error attempt(Request request) {
        try {
            request.run();
            return null;
        } catch (Http.Failure f) {
            // Only Http.Failure is caught; any other exception reaches work's catch.
            return f.error;
        }
    }

    static void onTick(Runnable hook) {
        // Hooks are never removed except by reset. A hook added twice runs twice per tick.
        sTickHooks.add(hook);
    }

    static void defer(String method, String path, JSONObject body) {
        Store store = store();
        synchronized (store) {
            // The entry is appended, so writes are sent in the order defer was called.
            store.array("outbox").put(Json.obj("method", method, "path", path, "body", body));
            store.changed();
        }
    }

    /**
     * Synchronized, so two ticks never send the outbox head at the same time.
     */
    static synchronized void tick() {
        // lastOk turns true again as soon as any request gets an answer, and the outbox is retried
        // on the next tick.
        if (Http.lastOk) flushOutbox();
        for (Runnable hook : sTickHooks) {
            try {
                hook.run();
            } catch (Throwable t) {
                log("tick hook failed", t);
            }
        }
        store().save();
    }

    private static void flushOutbox() {
        Store store = store();
        while (true) {
            JSONObject entry;
            // The lock is held only while reading the head, not during the network call, so defer
            // can append meanwhile.
            synchronized (store) {
                JSONArray outbox = store.array("outbox");
                if (outbox.length() == 0) return;
                entry = outbox.optJSONObject(0);
            }
            try {
                Http.send(entry.optString("method"), entry.optString("path"), entry.optJSONObject("body"));
            } catch (Http.Failure f) {
                // On a transport failure the entry stays at the head and sending stops until a
                // later tick. Any other failure is logged and the entry is dropped.
                if (f.isTransport()) return;
                log("deferred write refused: " + entry.optString("path") + " " + f.error.getErrorCode(), null);
            }
            synchronized (store) {
                JSONArray outbox = store.array("outbox");
                // The head is removed only if it is still the same object, because open or close
                // may have replaced the outbox during the send.
                if (outbox.length() > 0 && outbox.opt(0) == entry) outbox.remove(0);
                store.changed();
            }
        }
    }

    static void log(String message, Throwable t) {
        // Without a throwable the message is logged at INFO; with one, at WARNING.
        LOG.log(t == null ? Level.INFO : Level.WARNING, message, t);
    }

    /** Tests only: forgets the app controller, queued callbacks, hooks, URL and closes the store. */
    static void reset() {
        AppControllerImpl.sInstance = null;
        DownloadQueueImpl.sInstance = null;
        RunLoop.clear();
        sTickHooks.clear();
        sServiceUrl = null;
        Http.lastOk = true;
        sStore.close();
        sConfig = null;
        sNativeAccess = NO_NATIVE_ACCESS;
    }

    private static ThreadPoolExecutor newPool(int size) {
        AtomicInteger count = new AtomicInteger();
        // Core and maximum sizes are equal. Threads are daemons, so they never keep the process
        // alive, and they are named core-worker-1, core-worker-2 and so on.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, "core-worker-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        // Idle workers exit after 30 s, so an idle pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
