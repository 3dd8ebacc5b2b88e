package com.evtetec;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AppController in Java: one per process, holding one Impl per controller.
 * createAppController configures Core on every call and returns the same instance.
 */
final class AppControllerImpl extends AppController {
    static volatile AppControllerImpl sInstance;

    final UserControllerImpl mUser = new UserControllerImpl();
    final BookControllerImpl mBook = new BookControllerImpl();
    final AvatarControllerImpl mAvatar = new AvatarControllerImpl();
    final BannerControllerImpl mBanner = new BannerControllerImpl();
    final ProductControllerImpl mProduct = new ProductControllerImpl();
    final AchievementControllerImpl mAchievement = new AchievementControllerImpl();
    final RewardControllerImpl mReward = new RewardControllerImpl();
    final ServerStatusControllerImpl mServerStatus = new ServerStatusControllerImpl();
    final LocalizationControllerImpl mLocalization = new LocalizationControllerImpl();

    volatile AppControllerListener mListener;
    private final AtomicBoolean mInitializing = new AtomicBoolean();

    /**
     * Synchronized, so racing calls share one instance; Core is reconfigured on every call even
     * when it already exists.
     */
    static synchronized AppControllerImpl create(ApplicationConfig config, NativeAccess nativeAccess) {
        Core.configure(config, nativeAccess);
        if (sInstance == null) sInstance = new AppControllerImpl();
        // the provisional local guest, so GetCurrentUser is never null
        sInstance.mUser.ensureUser();
        return sInstance;
    }

    @Override
    public void OnApplicationCreate() {
    }

    @Override
    public void OnApplicationStart() {
    }

    @Override
    public void OnApplicationResume() {
        // The tick runs on a worker, never on the calling thread.
        Core.work(Core::tick);
    }

    @Override
    public void OnApplicationPause() {
        // Saved on a worker when the app leaves the foreground, so state written since the last
        // save is kept.
        Core.work(() -> Core.store().save());
    }

    @Override
    public void OnApplicationStop() {
        Core.work(() -> Core.store().save());
    }

    @Override
    public void OnApplicationDestroy() {
        new EventUpdaterImpl().StopUpdateThread();
    }

    @Override
    public void OnApplicationMemoryWarning() {
    }

    @Override
    public void OnApplicationUpdate() {
        Core.work(Core::tick);
    }

    @Override
    public void SetAppListener(AppControllerListener appControllerListener) {
        mListener = appControllerListener;
    }

    /**
     * Runs the sync steps (user, avatars, localization, books, banners, products) in order on a worker, then reports
     * OnInitializeApplication.
     * A call while a run is in flight is folded into that run. A failure reaches OnInitializeApplication(error) when
     * there is no registered user with profiles to go on with; else OnSyncBookWithServer(error), on which the app
     * goes on with the stored data.
     */
    @Override
    public void InitializeApplication() {
        // Only one run at a time: a call during a run returns with no callback of its own; that
        // run's report reaches the listener.
        if (!mInitializing.compareAndSet(false, true)) return;
        Core.work(() -> {
            Error error = null;
            try {
                // Fixed order; the first failure skips the later steps and the save.
                mUser.initSync();
                mAvatar.initSync();
                mLocalization.initSync();
                mBook.initSync();
                mBanner.initSync();
                mProduct.initSync();
                Core.store().save();
            } catch (Http.Failure f) {
                error = f.error;
            } finally {
                // Cleared before reporting, so a listener may start a new run from its callback.
                mInitializing.set(false);
            }
            Error result = error;
            // With usable cached data the failure goes to book listeners only, and
            // OnInitializeApplication is not called.
            if (result != null && mUser.hasUsableCache()) {
                mBook.mListeners.post(l -> l.OnSyncBookWithServer(result));
                return;
            }
            RunLoop.post(() -> {
                // Read when the post runs, so a listener set after the call still gets the result;
                // with none it is dropped.
                AppControllerListener listener = mListener;
                if (listener != null) listener.OnInitializeApplication(result);
            });
        });
    }

    @Override
    public void InitializeWidget() {
    }

    @Override
    public AchievementController GetAchievementController() {
        return mAchievement;
    }

    @Override
    public AvatarController GetAvatarController() {
        return mAvatar;
    }

    @Override
    public BannerController GetBannerController() {
        return mBanner;
    }

    @Override
    public BookController GetBookController() {
        return mBook;
    }

    @Override
    public ProductController GetProductController() {
        return mProduct;
    }

    @Override
    public RewardController GetRewardController() {
        return mReward;
    }

    @Override
    public ServerStatusController GetServerStatusController() {
        return mServerStatus;
    }

    @Override
    public UserController GetUserController() {
        return mUser;
    }

    @Override
    public LocalizationController GetLocalizationController() {
        return mLocalization;
    }
}
