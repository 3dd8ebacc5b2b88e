package com.evtetec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The core's store: one JSON document (an object of named sections) at the path given to
 * DbAccess.OpenDatabaseConnection, kept in memory and written whole (temp file + rename) by save(): EventUpdater's
 * tick saves it about once a second when it changed, CloseDatabaseConnection and open() of another path save at once.
 * A file that is not this JSON is renamed to "*.bak" and the store starts empty.
 * <p>
 * Locking: the Store object is the lock. The JSON values it hands out are live: read or change them only inside
 * {@code synchronized (store) { ... }}, and call {@link #changed()} after changing one in place
 * ({@link #put} and {@link #remove} mark the change themselves). Never block on network or disk inside the lock.
 * Sections in use: "user" (current User, Json.of(User)), "outbox" (Core.defer); each controller names its own.
 */
final class Store {
    private File mFile;
    private JSONObject mRoot = new JSONObject();
    private boolean mDirty;
    private final Object mSaveLock = new Object();

    synchronized boolean isOpen() {
        return mFile != null;
    }

    /** Loads the document at path (no-op when it is already the open one). */
    void open(String path) {
        File file = new File(path);
        synchronized (this) {
            // The check and the load take separate lock sections, so save(), which does disk I/O,
            // runs outside the store lock.
            if (file.equals(mFile)) return;
        }
        // Writes the previous file's pending changes before mRoot is replaced.
        save();
        synchronized (this) {
            load(file);
        }
    }

    private void load(File file) {
        mFile = file;
        // Reset first, so a missing or unreadable file leaves an empty document that is not dirty.
        mRoot = new JSONObject();
        mDirty = false;
        if (!file.exists()) return;
        try {
            mRoot = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Core.log("store unreadable, starting empty: " + file, e);
            // The bad file is moved aside, so the next save does not overwrite it.
            file.renameTo(new File(file.getPath() + ".bak"));
        }
    }

    /** Saves and closes; the next data call reopens the store (Core.store()). */
    void close() {
        save();
        synchronized (this) {
            mFile = null;
            mRoot = new JSONObject();
            mDirty = false;
        }
    }

    synchronized Object get(String key) {
        return mRoot.opt(key);
    }

    /** The section as a JSONObject, added empty when absent. */
    synchronized JSONObject object(String key) {
        JSONObject value = mRoot.optJSONObject(key);
        if (value == null) {
            value = new JSONObject();
            // Added through put, so a new section marks the store dirty and gets saved.
            put(key, value);
        }
        return value;
    }

    /** The section as a JSONArray, added empty when absent. */
    synchronized JSONArray array(String key) {
        JSONArray value = mRoot.optJSONArray(key);
        if (value == null) {
            value = new JSONArray();
            put(key, value);
        }
        return value;
    }

    /** A string section, "" when absent. */
    synchronized String string(String key) {
        return Json.str(mRoot, key);
    }

    /** Sets (replaces) a section: a JSONObject, JSONArray, String, Number or Boolean. */
    synchronized void put(String key, Object value) {
        try {
            mRoot.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Only reached when the put succeeded. A value org.json rejects, such as a non-finite
        // double, throws and leaves the dirty flag as it was.
        mDirty = true;
    }

    synchronized void remove(String key) {
        mRoot.remove(key);
        mDirty = true;
    }

    synchronized void changed() {
        mDirty = true;
    }

    /** Writes the document when it changed since the last save. */
    void save() {
        // mSaveLock keeps two saves from writing the temp file at once. The store lock is held
        // only for the snapshot, so writers never wait on disk I/O.
        synchronized (mSaveLock) {
            File file;
            String text;
            synchronized (this) {
                // Nothing to do when the store is unchanged or closed.
                if (!mDirty || mFile == null) return;
                file = mFile;
                text = mRoot.toString();
                // Cleared before writing: a change made during the write sets it again and is
                // saved next time.
                mDirty = false;
            }
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                parent.mkdirs();
                // The temp file sits in the same directory, so the move can be an atomic rename
                // and the file always holds a whole old or a whole new document.
                File temp = new File(parent, file.getName() + ".tmp");
                Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Core.log("store not saved: " + file, e);
                // Marked dirty again, so a later save retries the write.
                changed();
            }
        }
    }
}
