/*
 * Declares the achievement and statistics operations and binds them to a native object through the
 * private CppProxy subclass. Every CppProxy method first asserts that the proxy has not been
 * destroyed, then passes the stored native handle and its arguments to the matching native_ method
 * and returns that method's result unchanged. The void operations, such as syncing, fetching
 * unseen achievements or downloading a trophy, return nothing here; AchievementControllerListener
 * declares a matching callback for them, and it is registered through
 * AddAchievementControllerListener.
 */
package com.evtetec;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class AchievementController {

    public abstract void AddAchievementControllerListener(@CheckForNull AchievementControllerListener listener);

    public abstract void SyncAchievementsWithServer();

    /**
     * Returns a list directly, whereas SyncAchievementsWithServer returns nothing and has
     * OnSyncAchievementsWithServer as its listener counterpart.
     */
    @Nonnull
    public abstract ArrayList<Achievement> GetAchievements();

    public abstract void GetUnseenAchievements();

    public abstract void MarkAchievementSeen(@Nonnull Achievement achievement);

    public abstract boolean IsAchievementTrophyDownloaded(@Nonnull Achievement achievement);

    /**
     * The listener declares progress, completion and cancellation callbacks that take the same
     * Achievement.
     */
    public abstract void DownloadAchievementTrophy(@Nonnull Achievement achievement, @Nonnull String url);

    public abstract void CancelAchievementTrophyDownload(@Nonnull Achievement achievement);

    /**
     * Synchronous counterpart of GetAchievementTrophyAsync; null is an allowed result here, as it
     * is for the bytes passed to OnGetAchievementTrophy.
     */
    @CheckForNull
    public abstract byte[] GetAchievementTrophy(@Nonnull Achievement achievement);

    public abstract void GetAchievementTrophyAsync(@Nonnull Achievement achievement);

    public abstract void SyncStatisticsWithServer();

    @CheckForNull
    public abstract Statistic GetStatistics();

    /**
     * Java face of a native controller; its only state is the native handle and a destroyed flag.
     */
    private static final class CppProxy extends AchievementController
    {
        /**
         * Opaque native handle, never zero once constructed and never reassigned; every native_
         * call receives it.
         */
        private final long nativeRef;
        /**
         * Read by the assertions and by destroy; it goes from false to true once and never back.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle has no native object behind it, so construction fails at once:
            // CppProxy(0) throws RuntimeException("nativeRef is zero").
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the previous value atomically, so if destroy runs twice, or from
            // finalize and another thread together, only the first caller sees false and
            // nativeDestroy runs once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Releases the native object when destroy was never called; if it was, the flag turns
            // this into a no-op.
            destroy();
            super.finalize();
        }

        @Override
        public void AddAchievementControllerListener(AchievementControllerListener listener)
        {
            // The check runs only with assertions enabled; with them off, this call and the ones
            // below reach native code whatever the flag holds.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_AddAchievementControllerListener(this.nativeRef, listener);
        }

        @Override
        public void SyncAchievementsWithServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncAchievementsWithServer(this.nativeRef);
        }

        @Override
        public ArrayList<Achievement> GetAchievements()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetAchievements(this.nativeRef);
        }

        @Override
        public void GetUnseenAchievements()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetUnseenAchievements(this.nativeRef);
        }

        @Override
        public void MarkAchievementSeen(Achievement achievement)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_MarkAchievementSeen(this.nativeRef, achievement);
        }

        @Override
        public boolean IsAchievementTrophyDownloaded(Achievement achievement)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_IsAchievementTrophyDownloaded(this.nativeRef, achievement);
        }

        @Override
        public void DownloadAchievementTrophy(Achievement achievement, String url)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DownloadAchievementTrophy(this.nativeRef, achievement, url);
        }

        @Override
        public void CancelAchievementTrophyDownload(Achievement achievement)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CancelAchievementTrophyDownload(this.nativeRef, achievement);
        }

        @Override
        public byte[] GetAchievementTrophy(Achievement achievement)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetAchievementTrophy(this.nativeRef, achievement);
        }

        @Override
        public void GetAchievementTrophyAsync(Achievement achievement)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetAchievementTrophyAsync(this.nativeRef, achievement);
        }

        @Override
        public void SyncStatisticsWithServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncStatisticsWithServer(this.nativeRef);
        }

        @Override
        public Statistic GetStatistics()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetStatistics(this.nativeRef);
        }

        private native void nativeDestroy(long nativeRef);
        private native void native_AddAchievementControllerListener(long _nativeRef, AchievementControllerListener listener);

        private native void native_SyncAchievementsWithServer(long _nativeRef);

        private native ArrayList<Achievement> native_GetAchievements(long _nativeRef);

        private native void native_GetUnseenAchievements(long _nativeRef);

        private native void native_MarkAchievementSeen(long _nativeRef, Achievement achievement);

        private native boolean native_IsAchievementTrophyDownloaded(long _nativeRef, Achievement achievement);

        private native void native_DownloadAchievementTrophy(long _nativeRef, Achievement achievement, String url);

        private native void native_CancelAchievementTrophyDownload(long _nativeRef, Achievement achievement);

        private native byte[] native_GetAchievementTrophy(long _nativeRef, Achievement achievement);

        private native void native_GetAchievementTrophyAsync(long _nativeRef, Achievement achievement);

        private native void native_SyncStatisticsWithServer(long _nativeRef);

        private native Statistic native_GetStatistics(long _nativeRef);
    }
}
