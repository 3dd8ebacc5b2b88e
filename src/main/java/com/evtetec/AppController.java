/*
 * Entry point to the native application layer: the static factory hands out an AppController,
 * which forwards lifecycle events, initialization requests and requests for each feature
 * controller to native code through its private CppProxy subclass. Every CppProxy method asserts
 * that the proxy is not destroyed, then calls the matching native_ method with the stored handle
 * and returns its value unchanged. InitializeApplication and InitializeWidget return nothing;
 * AppControllerListener declares OnInitializeApplication and OnInitializeWidget, and that listener
 * is set through SetAppListener.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class AppController {
    /**
     * The result is exactly what AppControllerImpl.create returns, null included; this method adds
     * no checks of its own, and nativeAccessListener may be null.
     */
    @CheckForNull
    public static AppController createAppController(@Nonnull ApplicationConfig applicationConfig, @CheckForNull NativeAccess nativeAccessListener) {
        return AppControllerImpl.create(applicationConfig, nativeAccessListener);
    }

    /**
     * The OnApplication methods take no arguments and return nothing; each only forwards the
     * event, so the caller decides when and in which order they run.
     */
    public abstract void OnApplicationCreate();

    public abstract void OnApplicationStart();

    public abstract void OnApplicationResume();

    public abstract void OnApplicationPause();

    public abstract void OnApplicationStop();

    public abstract void OnApplicationDestroy();

    public abstract void OnApplicationMemoryWarning();

    public abstract void OnApplicationUpdate();

    public abstract void SetAppListener(@CheckForNull AppControllerListener appControllerListener);

    /**
     * Returns nothing; its listener counterpart is OnInitializeApplication, whose Error argument
     * may be null.
     */
    public abstract void InitializeApplication();

    public abstract void InitializeWidget();

    /**
     * Each feature-controller getter below may return null, so callers check before use.
     */
    @CheckForNull
    public abstract AchievementController GetAchievementController();

    @CheckForNull
    public abstract AvatarController GetAvatarController();

    @CheckForNull
    public abstract BannerController GetBannerController();

    @CheckForNull
    public abstract BookController GetBookController();

    @CheckForNull
    public abstract ProductController GetProductController();

    @CheckForNull
    public abstract RewardController GetRewardController();

    @CheckForNull
    public abstract ServerStatusController GetServerStatusController();

    @CheckForNull
    public abstract UserController GetUserController();

    @CheckForNull
    public abstract LocalizationController GetLocalizationController();

    /**
     * Holds no Java state beyond the native handle and the destroyed flag, so every call goes to
     * native code.
     */
    private static final class CppProxy extends AppController
    {
        /**
         * Opaque native handle, non-zero by construction and fixed for the life of the proxy.
         */
        private final long nativeRef;
        /**
         * Shared between destroy and the assertions in each wrapper; set once, never cleared.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is rejected because it names no native object; CppProxy(0) throws
            // RuntimeException("nativeRef is zero").
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet makes release happen at most once: two destroy calls, or destroy racing
            // finalize, see false only for the first, so nativeDestroy gets the handle a single
            // time.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Covers proxies that were never destroyed explicitly; after an explicit destroy this
            // call does nothing.
            destroy();
            super.finalize();
        }

        @Override
        public void OnApplicationCreate()
        {
            // This guard is evaluated only when assertions are enabled; otherwise the native call
            // goes ahead regardless of the flag.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationCreate(this.nativeRef);
        }

        @Override
        public void OnApplicationStart()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationStart(this.nativeRef);
        }

        @Override
        public void OnApplicationResume()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationResume(this.nativeRef);
        }

        @Override
        public void OnApplicationPause()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationPause(this.nativeRef);
        }

        @Override
        public void OnApplicationStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationStop(this.nativeRef);
        }

        @Override
        public void OnApplicationDestroy()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationDestroy(this.nativeRef);
        }

        @Override
        public void OnApplicationMemoryWarning()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationMemoryWarning(this.nativeRef);
        }

        @Override
        public void OnApplicationUpdate()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnApplicationUpdate(this.nativeRef);
        }

        @Override
        public void SetAppListener(AppControllerListener appControllerListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetAppListener(this.nativeRef, appControllerListener);
        }

        @Override
        public void InitializeApplication()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_InitializeApplication(this.nativeRef);
        }

        @Override
        public void InitializeWidget()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_InitializeWidget(this.nativeRef);
        }

        /**
         * The controller objects come back from native code and are returned as is, with no
         * caching on the Java side, so each call reaches native code again.
         */
        @Override
        public AchievementController GetAchievementController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetAchievementController(this.nativeRef);
        }

        @Override
        public AvatarController GetAvatarController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetAvatarController(this.nativeRef);
        }

        @Override
        public BannerController GetBannerController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetBannerController(this.nativeRef);
        }

        @Override
        public BookController GetBookController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetBookController(this.nativeRef);
        }

        @Override
        public ProductController GetProductController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetProductController(this.nativeRef);
        }

        @Override
        public RewardController GetRewardController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetRewardController(this.nativeRef);
        }

        @Override
        public ServerStatusController GetServerStatusController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetServerStatusController(this.nativeRef);
        }

        @Override
        public UserController GetUserController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetUserController(this.nativeRef);
        }

        @Override
        public LocalizationController GetLocalizationController()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetLocalizationController(this.nativeRef);
        }

        /**
         * Each native method receives the handle as an argument; the wrappers above always pass
         * this.nativeRef.
         */
        private native void nativeDestroy(long nativeRef);
        private native void native_OnApplicationCreate(long _nativeRef);

        private native void native_OnApplicationStart(long _nativeRef);

        private native void native_OnApplicationResume(long _nativeRef);

        private native void native_OnApplicationPause(long _nativeRef);

        private native void native_OnApplicationStop(long _nativeRef);
        private native void native_OnApplicationDestroy(long _nativeRef);
        private native void native_OnApplicationMemoryWarning(long _nativeRef);
        private native void native_OnApplicationUpdate(long _nativeRef);
        private native void native_SetAppListener(long _nativeRef, AppControllerListener appControllerListener);
        private native void native_InitializeApplication(long _nativeRef);
        private native void native_InitializeWidget(long _nativeRef);
        private native AchievementController native_GetAchievementController(long _nativeRef);
        private native AvatarController native_GetAvatarController(long _nativeRef);
        private native BannerController native_GetBannerController(long _nativeRef);
        private native BookController native_GetBookController(long _nativeRef);
        private native ProductController native_GetProductController(long _nativeRef);
        private native RewardController native_GetRewardController(long _nativeRef);
        private native ServerStatusController native_GetServerStatusController(long _nativeRef);
        private native UserController native_GetUserController(long _nativeRef);
        private native LocalizationController native_GetLocalizationController(long _nativeRef);
    }
}
