/*
 * Exposes a banner controller whose operations all forward to native code through a nested proxy
 * that holds a native handle. CppProxy implements each abstract method by asserting it has not
 * been destroyed, then calling a matching native method with the stored handle and the caller's
 * arguments. Unlike the avatar controller it has no async getter: GetBannerThumbnail returns the
 * bytes directly and DeleteBannerThumbnail removes them. The native object is released at most
 * once, through destroy or finalization.
 */
package com.evtetec;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class BannerController {
    public abstract void AddBannerControllerListener(@CheckForNull BannerControllerListener listener);

    public abstract void SyncBannersFromServer();

    /**
     * May return null according to its annotation, so callers check the result before use; the id
     * is passed to native code unchanged.
     */
    @CheckForNull
    public abstract Banner GetBanner(@Nonnull String id);

    @Nonnull
    public abstract ArrayList<Banner> GetBanners();

    public abstract void DownloadBannerThumbnail(@Nonnull Banner banner, @Nonnull String thumbnailUrl);

    public abstract void CancelBannerThumbnailDownload(@Nonnull Banner banner);

    /**
     * Returns the thumbnail bytes or null; BannerControllerListener has no matching get callback.
     */
    @CheckForNull
    public abstract byte[] GetBannerThumbnail(@Nonnull Banner banner);

    public abstract void DeleteBannerThumbnail(@Nonnull Banner banner);

    private static final class CppProxy extends BannerController
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle fails here at once, so any constructed proxy carries a non-zero
            // handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap lets only the first of several destroy calls, including the one made
            // by finalize, reach nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Covers a proxy that is collected without an explicit destroy; the flag makes this
            // call a no-op otherwise.
            destroy();
            super.finalize();
        }

        @Override
        public void AddBannerControllerListener(BannerControllerListener bannerControllerListener)
        {
            // Checked only with assertions enabled; otherwise calls made after destroy reach
            // native code with the released handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_AddBannerControllerListener(this.nativeRef, bannerControllerListener);
        }
        private native void native_AddBannerControllerListener(long _nativeRef, BannerControllerListener bannerControllerListener);

        @Override
        public void SyncBannersFromServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncBannersFromServer(this.nativeRef);
        }
        private native void native_SyncBannersFromServer(long _nativeRef);

        @Override
        public Banner GetBanner(String id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetBanner(this.nativeRef, id);
        }
        private native Banner native_GetBanner(long _nativeRef, String id);

        @Override
        public ArrayList<Banner> GetBanners()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetBanners(this.nativeRef);
        }
        private native ArrayList<Banner> native_GetBanners(long _nativeRef);

        @Override
        public void DownloadBannerThumbnail(Banner banner, String thumbnailUrl)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DownloadBannerThumbnail(this.nativeRef, banner, thumbnailUrl);
        }
        private native void native_DownloadBannerThumbnail(long _nativeRef, Banner banner, String thumbnailUrl);

        @Override
        public void CancelBannerThumbnailDownload(Banner banner)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CancelBannerThumbnailDownload(this.nativeRef, banner);
        }
        private native void native_CancelBannerThumbnailDownload(long _nativeRef, Banner banner);

        @Override
        public byte[] GetBannerThumbnail(Banner banner)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetBannerThumbnail(this.nativeRef, banner);
        }
        private native byte[] native_GetBannerThumbnail(long _nativeRef, Banner banner);

        @Override
        public void DeleteBannerThumbnail(Banner banner)
        {
            // Delete is forwarded like the other calls; nothing on the Java side tracks which
            // thumbnails exist.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DeleteBannerThumbnail(this.nativeRef, banner);
        }
        private native void native_DeleteBannerThumbnail(long _nativeRef, Banner banner);

        private native void nativeDestroy(long nativeRef);
    }
}
