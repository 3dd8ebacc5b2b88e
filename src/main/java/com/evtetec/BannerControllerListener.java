/*
 * Declares callbacks for banner sync and thumbnail download events. The progress callback carries
 * downloaded and total amounts alongside a progress value, and nothing here enforces any relation
 * among them.
 */
package com.evtetec;

import java.util.ArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class BannerControllerListener {
    public abstract void OnSyncBannersFromServer(@CheckForNull Error error, @Nonnull ArrayList<Banner> banners);
    public abstract void OnDownloadBannerThumbnailProgress(@Nonnull Banner banner, double downloaded, double total, double progress);
    public abstract void OnDownloadBannerThumbnailCompleted(@CheckForNull Error error, @Nonnull Banner banner);
    public abstract void OnDownloadBannerThumbnailCancelled(@Nonnull Banner banner);
}
