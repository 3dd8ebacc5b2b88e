package com.evtetec;

import java.util.ArrayList;

/**
 * BannerController in Java (notes/core.md 3.10); issue 4 fills the method bodies.
 */
final class BannerControllerImpl extends BannerController {
    final RunLoop.Listeners<BannerControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: banners (step 10).
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
    }

    @Override
    public void AddBannerControllerListener(BannerControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncBannersFromServer() {
    }

    @Override
    public Banner GetBanner(String id) {
        return null;
    }

    @Override
    public ArrayList<Banner> GetBanners() {
        return new ArrayList<>();
    }

    @Override
    public void DownloadBannerThumbnail(Banner banner, String thumbnailUrl) {
    }

    @Override
    public void CancelBannerThumbnailDownload(Banner banner) {
    }

    @Override
    public byte[] GetBannerThumbnail(Banner banner) {
        return null;
    }

    @Override
    public void DeleteBannerThumbnail(Banner banner) {
    }
}
