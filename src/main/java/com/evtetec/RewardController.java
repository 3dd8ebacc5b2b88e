/*
 * Declares three reward operations (registering a RewardControllerListener, requesting a reward
 * bundle by id, and reading a cached bundle) and implements them in a private CppProxy that
 * forwards each to a native method with its handle. GetRewardItemBundle returns void, while
 * RewardControllerListener declares OnGetRewardItemBundle with a nullable Error and a nullable
 * RewardItemBundle.
 */
package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class RewardController {

    public abstract void AddRewardControllerListener(@CheckForNull RewardControllerListener RewardController_listener);

    /**
     * Returns nothing, so the bundle cannot come back from this call itself.
     */
    public abstract void GetRewardItemBundle(@Nonnull String RewardController_rewardBundleId);

    @CheckForNull

    public abstract RewardItemBundle GetRewardItemBundleInCache();

    private static final class CppProxy extends RewardController
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void AddRewardControllerListener(RewardControllerListener RewardController_listener)
        {
            // As in the other proxies, this check runs only with assertions enabled; otherwise the
            // call reaches native code even after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_AddRewardControllerListener(this.nativeRef, RewardController_listener);
        }
        private native void native_AddRewardControllerListener(long _nativeRef, RewardControllerListener RewardController_listener);

        @Override
        public void GetRewardItemBundle(String RewardController_rewardBundleId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_GetRewardItemBundle(this.nativeRef, RewardController_rewardBundleId);
        }
        private native void native_GetRewardItemBundle(long _nativeRef, String RewardController_rewardBundleId);

        @Override

        public RewardItemBundle GetRewardItemBundleInCache()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The native result, null included, is returned as is.
            return native_GetRewardItemBundleInCache(this.nativeRef);
        }
        private native  RewardItemBundle native_GetRewardItemBundleInCache(long _nativeRef);
    }
}
