package com.evtetec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asset downloader (CDN files: covers, icons, packages).
 * {@link #rebase(String)} moves any URL onto config.getCdnPath() keeping its path and query: a
 * relative path is appended, an absolute URL on another host loses scheme and host, a URL already under the CDN stays.
 * {@link #download(String, String, File, Callback)} fetches rebase(url) on a worker into tmp/*.part, then renames it
 * to dest (parents made). The key names the job ("cover:" + bookId + ":low", ...): a second download with a key that
 * is in flight only joins it (its callback is told too) and returns false. {@link #cancel(String)} aborts a job:
 * the partial file goes, every callback gets cancelled(). Callback methods run on the worker thread: post listener
 * calls with RunLoop. progress(done, total) comes at least every 1 % (total -1 when unknown), then done(null) or
 * done(error): transport and HTTP errors as Http's, except that a 404 (asset missing) is APPLICATION
 * INTERNALAPPLICATIONERROR so that it does not count toward the app's maintenance mode.
 */
final class Assets {
    interface Callback {
        default void progress(long done, long total) {
        }

        void done(Error error);

        default void cancelled() {
        }
    }

    private static final Map<String, Job> sJobs = new ConcurrentHashMap<>();

    private Assets() {
    }

    static String rebase(String url) {
        String cdn = Core.config().getCdnPath();
        // A trailing slash makes the prefix test and the join below give exactly one slash.
        if (!cdn.endsWith("/")) cdn += "/";
        // A URL already under the CDN is returned untouched, query and double slashes included.
        if (url.startsWith(cdn)) return url;
        String path = url;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : url.substring(slash);
        }
        int query = path.indexOf('?');
        String tail = query < 0 ? "" : path.substring(query);
        path = (query < 0 ? path : path.substring(0, query)).replaceAll("/{2,}", "/");
        if (path.startsWith("/")) path = path.substring(1);
        return cdn + path + tail;
    }

    static boolean download(String key, String url, File dest, Callback callback) {
        // A job that refuses to join has just finished and is leaving the map; loop until joining
        // a live job or installing a new one.
        while (true) {
            Job running = sJobs.get(key);
            if (running != null) {
                if (running.join(callback)) return false;
                continue;
            }
            Job job = new Job(key, rebase(url), dest, callback);
            // Another thread installed a job for this key first; retry and join it.
            if (sJobs.putIfAbsent(key, job) != null) continue;
            Core.work(job::run);
            return true;
        }
    }

    static boolean cancel(String key) {
        Job job = sJobs.get(key);
        if (job == null) return false;
        job.mCancelled = true;
        HttpURLConnection connection = job.mConnection;
        // Disconnecting unblocks a read in progress; the job then ends and every callback gets
        // cancelled().
        if (connection != null) connection.disconnect();
        return true;
    }

    static boolean isRunning(String key) {
        return sJobs.containsKey(key);
    }

    /** The file's bytes, or null when it is missing or unreadable. */
    static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static final class Job {
        final String mKey;
        final String mUrl;
        final File mDest;
        final List<Callback> mCallbacks = new ArrayList<>();
        volatile boolean mCancelled;
        volatile HttpURLConnection mConnection;
        private boolean mFinished;

        Job(String key, String url, File dest, Callback callback) {
            mKey = key;
            mUrl = url;
            mDest = dest;
            mCallbacks.add(callback);
        }

        /**
         * After the final snapshot the list is closed, so a late caller starts a new job instead
         * of being lost.
         */
        synchronized boolean join(Callback callback) {
            if (mFinished) return false;
            mCallbacks.add(callback);
            return true;
        }

        private synchronized List<Callback> callbacks(boolean finish) {
            if (finish) {
                // Finishing and removal happen under the same lock as join: a joiner is either in
                // the snapshot or sees the job finished.
                mFinished = true;
                // Removes only this job, never a newer one under the same key.
                sJobs.remove(mKey, this);
            }
            return new ArrayList<>(mCallbacks);
        }

        void run() {
            // A unique name, so two jobs writing the same dest never share a part file.
            File part = Core.file("tmp/" + UUID.randomUUID() + ".part");
            Error error = null;
            try {
                error = fetch(part);
                if (error == null && !mCancelled) {
                    mDest.getAbsoluteFile().getParentFile().mkdirs();
                    // The destination is replaced only by a whole download; readers never see a
                    // partial file.
                    Files.move(part.toPath(), mDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // A read failing because of cancel's disconnect counts as cancellation, not an
                // error.
                error = mCancelled ? null : Http.transportError(e);
            } finally {
                // Always deleted; after a successful move there is nothing left to delete.
                part.delete();
            }
            for (Callback callback : callbacks(true)) {
                try {
                    // Cancellation wins over any error.
                    if (mCancelled) callback.cancelled();
                    else callback.done(error);
                } catch (Throwable t) {
                    Core.log("asset callback failed: " + mKey, t);
                }
            }
        }

        private Error fetch(File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection = connection;
            try {
                connection.setConnectTimeout(Http.TIMEOUT_MS);
                connection.setReadTimeout(Http.TIMEOUT_MS);
                ApplicationConfig config = Core.config();
                if (config != null) connection.setRequestProperty("User-Agent", config.getUserAgent());
                // Cancelled before connecting: no request is made.
                if (mCancelled) return null;
                int status = connection.getResponseCode();
                if (status == 404) {
                    return new Error(ErrorType.APPLICATION, ErrorCode.INTERNALAPPLICATIONERROR, "asset missing: " + mUrl);
                }
                if (status < 200 || status >= 300) return Http.statusError(status, "");
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = 0;
                part.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; !mCancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Known total: about every 1 %, e.g. every 10,000 bytes of 1,000,000, and
                        // at the end; unknown total: every 65,536 bytes.
                        if (total > 0 ? (done - reported) * 100 >= total || done == total : done - reported >= 65536) {
                            reported = done;
                            for (Callback callback : callbacks(false)) {
                                try {
                                    callback.progress(done, total);
                                } catch (Throwable t) {
                                    Core.log("asset progress callback failed: " + mKey, t);
                                }
                            }
                        }
                    }
                }
                return null;
            } finally {
                connection.disconnect();
            }
        }
    }
}
