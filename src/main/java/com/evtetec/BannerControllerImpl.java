/*
 * Keeps the server's banner list in the Store section "banners" and downloads banner thumbnails on
 * request, one file per banner id. initSync fetches the list and replaces the stored one. The
 * app's initialization calls initSync directly, and SyncBannersFromServer runs it on a worker and
 * then reports the stored list. Thumbnail downloads go through Assets under the key "banner:" plus
 * the id, and each callback is posted to listeners through RunLoop.
 */
package com.evtetec;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;

/**
 * BannerController in Java. Store section "banners": the server's list. Which banner shows where
 * is the app's choice (game configuration); the thumbnails are fetched when the app asks, to
 * images/banners/{id}/thumbnail.
 */
final class BannerControllerImpl extends BannerController {
    final RunLoop.Listeners<BannerControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: banners.
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
        ArrayList<Banner> banners = Json.list(Http.getArray("banners"), Json::banner);
        Store store = Core.store();
        synchronized (store) {
            // The whole list is replaced; if Http.getArray throws, the store is never reached and
            // the old list stays.
            store.put("banners", Json.array(banners, Json::of));
        }
    }

    @Override
    public void AddBannerControllerListener(BannerControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncBannersFromServer() {
        Core.work(() -> {
            // The stored list is read after the attempt, so on failure listeners get the previous
            // banners with the error.
            Error result = Core.attempt(this::initSync);
            ArrayList<Banner> banners = GetBanners();
            mListeners.post(l -> l.OnSyncBannersFromServer(result, banners));
        });
    }

    @Override
    public Banner GetBanner(String id) {
        if (id == null) return null;
        // Returns the first banner whose id matches, from a linear scan of a fresh copy of the
        // stored list.
        for (Banner banner : GetBanners()) if (banner.getId().equals(id)) return banner;
        return null;
    }

    @Override
    public ArrayList<Banner> GetBanners() {
        Store store = Core.store();
        synchronized (store) {
            return Json.list((JSONArray) store.get("banners"), Json::banner);
        }
    }

    @Override
    public void DownloadBannerThumbnail(Banner banner, String thumbnailUrl) {
        Assets.download("banner:" + banner.getId(), thumbnailUrl, thumbnail(banner), new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                // A fraction from 0 to 1, not a percent: 300 of 1200 bytes gives 0.25, and an
                // unknown total gives 0.
                double progress = total > 0 ? (double) done / total : 0;
                mListeners.post(l -> l.OnDownloadBannerThumbnailProgress(banner, done, total, progress));
            }

            @Override
            public void done(Error error) {
                mListeners.post(l -> l.OnDownloadBannerThumbnailCompleted(error, banner));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnDownloadBannerThumbnailCancelled(banner));
            }
        });
    }

    @Override
    public void CancelBannerThumbnailDownload(Banner banner) {
        Assets.cancel("banner:" + banner.getId());
    }

    @Override
    public byte[] GetBannerThumbnail(Banner banner) {
        return Assets.read(thumbnail(banner));
    }

    @Override
    public void DeleteBannerThumbnail(Banner banner) {
        // The delete's result is not checked; afterwards GetBannerThumbnail returns null until the
        // thumbnail is downloaded again.
        thumbnail(banner).delete();
    }

    private static File thumbnail(Banner banner) {
        return Core.file("images/banners/" + banner.getId() + "/thumbnail");
    }
}
