/*
 * Exposes an avatar controller whose every operation is forwarded to native code through a nested
 * proxy holding a native handle. Callers use the abstract methods. CppProxy implements each one by
 * asserting the proxy is not destroyed, then passing its stored handle plus the arguments to a
 * matching native method. The nullability annotations state which results may be null, but nothing
 * in this Java code checks them. The native object is released at most once, either through
 * destroy or when the garbage collector finalizes the proxy.
 */
package com.evtetec;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class AvatarController {
    /**
     * The listener parameter is marked nullable, and the proxy passes whatever it receives
     * straight to native code without inspecting it.
     */
    public abstract void AddAvatarControllerListener(@CheckForNull AvatarControllerListener listener);

    public abstract void SyncAvatarsFromServer();

    @Nonnull
    public abstract ArrayList<Avatar> GetAvatars();

    @CheckForNull
    public abstract Avatar GetAvatar(@Nonnull String id);

    public abstract void DownloadAvatarIcon(@Nonnull Avatar avatar, @Nonnull String url);

    public abstract void CancelAvatarIconDownload(@Nonnull Avatar avatar);

    @CheckForNull
    public abstract byte[] GetAvatarIcon(@Nonnull Avatar avatar);

    /**
     * Returns nothing, unlike GetAvatarIcon; AvatarControllerListener declares OnGetAvatarIcon,
     * which takes the same Avatar and a nullable icon array.
     */
    public abstract void GetAvatarIconAsync(@Nonnull Avatar avatar);

    public abstract void DownloadAvatarData(@Nonnull Avatar avatar, @Nonnull String heroUrl, @Nonnull String heroBgUrl);

    public abstract void CancelAvatarDataDownload(@Nonnull Avatar avatar);

    @CheckForNull
    public abstract AvatarData GetAvatarData(@Nonnull Avatar avatar);

    public abstract void GetAvatarDataAsync(@Nonnull Avatar avatar);

    /**
     * Each instance owns one native handle for its whole life; every override reads it and none
     * changes it.
     */
    private static final class CppProxy extends AvatarController
    {
        private final long nativeRef;
        /**
         * Shared by destroy and every override: it is set to true once and never reset, so a proxy
         * cannot be used again after release.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected at once, so every later native call receives a non-zero
            // value.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the previous flag atomically, so if destroy is called twice or
            // races with finalize, only the first caller sees false and nativeDestroy runs at most
            // once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Releases the native object when the proxy is collected without an explicit destroy;
            // after an explicit destroy this call does nothing because the flag is already set.
            destroy();
            super.finalize();
        }

        @Override
        public void AddAvatarControllerListener(AvatarControllerListener avatarControllerListener)
        {
            // This check runs only when the JVM has assertions enabled; without them the call goes
            // to native code with the handle even after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_AddAvatarControllerListener(this.nativeRef, avatarControllerListener);
        }
        private native void native_AddAvatarControllerListener(long _nativeRef, AvatarControllerListener avatarControllerListener);

        @Override
        public void SyncAvatarsFromServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncAvatarsFromServer(this.nativeRef);
        }
        private native void native_SyncAvatarsFromServer(long _nativeRef);

        @Override
        public ArrayList<Avatar> GetAvatars()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The list comes straight from native code and is returned as is; the abstract method
            // declares it non-null.
            return native_GetAvatars(this.nativeRef);
        }
        private native ArrayList<Avatar> native_GetAvatars(long _nativeRef);

        @Override
        public Avatar GetAvatar(String id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetAvatar(this.nativeRef, id);
        }
        private native Avatar native_GetAvatar(long _nativeRef, String id);

        @Override
        public void DownloadAvatarIcon(Avatar avatar, String url)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DownloadAvatarIcon(this.nativeRef, avatar, url);
        }
        private native void native_DownloadAvatarIcon(long _nativeRef, Avatar avatar, String url);

        @Override
        public void CancelAvatarIconDownload(Avatar avatar)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CancelAvatarIconDownload(this.nativeRef, avatar);
        }
        private native void native_CancelAvatarIconDownload(long _nativeRef, Avatar avatar);

        @Override
        public byte[] GetAvatarIcon(Avatar avatar)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetAvatarIcon(this.nativeRef, avatar);
        }
        private native byte[] native_GetAvatarIcon(long _nativeRef, Avatar avatar);

        @Override
        public void GetAvatarIconAsync(Avatar avatar)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetAvatarIconAsync(this.nativeRef, avatar);
        }
        private native void native_GetAvatarIconAsync(long _nativeRef, Avatar avatar);

        @Override
        public void DownloadAvatarData(Avatar avatar, String heroUrl, String heroBgUrl)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DownloadAvatarData(this.nativeRef, avatar, heroUrl, heroBgUrl);
        }
        private native void native_DownloadAvatarData(long _nativeRef, Avatar avatar, String heroUrl, String heroBgUrl);

        @Override
        public void CancelAvatarDataDownload(Avatar avatar)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CancelAvatarDataDownload(this.nativeRef, avatar);
        }
        private native void native_CancelAvatarDataDownload(long _nativeRef, Avatar avatar);

        @Override
        public AvatarData GetAvatarData(Avatar avatar)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The abstract signature allows a null result, so callers have to check it before
            // reading its byte arrays.
            return native_GetAvatarData(this.nativeRef, avatar);
        }
        private native AvatarData native_GetAvatarData(long _nativeRef, Avatar avatar);

        @Override
        public void GetAvatarDataAsync(Avatar avatar)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetAvatarDataAsync(this.nativeRef, avatar);
        }
        private native void native_GetAvatarDataAsync(long _nativeRef, Avatar avatar);

        private native void nativeDestroy(long nativeRef);
    }
}
