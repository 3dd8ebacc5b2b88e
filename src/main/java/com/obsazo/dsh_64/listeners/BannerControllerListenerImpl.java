/*
 * Relays banner sync and banner thumbnail completion to the app through ContentManager
 * notifications. A finished sync dispatches 905 with no payload, and a finished thumbnail
 * dispatches 200 with both the banner id and the banner. Failures are only logged by handleError,
 * and progress and cancel callbacks are ignored.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.Banner;
import com.evtetec.BannerControllerListener;
import com.evtetec.Error;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class BannerControllerListenerImpl extends BannerControllerListener {

    /**
     * Public so receivers of notification 200 can read the payload with the same constants instead
     * of repeating the strings.
     */
    public static final String KEY_BANNER = "banner";
    public static final String KEY_BANNER_ID = "banner_id";

    @Override
    public void OnSyncBannersFromServer(@CheckForNull Error error, @Nonnull ArrayList<Banner> arrayListOfBanners) {
        if (error != null) {
            handleError("OnSyncBannersFromServer", error);

        } else {
            Log.v("BannerController", "Notification sent : NOTIFICATION_SYNC_BANNERS_COMPLETE");
            // The payload is null, not an empty map, so receivers of 905 must not index into it;
            // they have to fetch the synced banners elsewhere.
            ContentManager.dispatchNotification(905, null);
        }
    }

    @Override
    public void OnDownloadBannerThumbnailProgress(@Nonnull Banner banner, double downloaded, double size, double progress) {

    }

    @Override
    public void OnDownloadBannerThumbnailCancelled(@Nonnull Banner banner) {

    }

    @Override
    public void OnDownloadBannerThumbnailCompleted(@CheckForNull Error error, @Nonnull Banner banner) {
        if (error != null) {
            handleError("OnDownloadBannerThumbnailCompleted", error);
        } else {
            HashMap<String, Object> _data = new HashMap<String, Object>();
            // Both the id and the Banner are sent, so receivers can match by id without touching
            // the Banner object.
            _data.put(KEY_BANNER_ID, banner.getId());
            _data.put(KEY_BANNER, banner);
            Log.v("BannerController", "Notification sent : NOTIFICATION_BANNER_DOWNLOADED");
            ContentManager.dispatchNotification(200, _data);
        }
    }

    /**
     * It logs only, and under the "BookController" tag, so banner failures appear in logcat
     * filtered by that tag and raise no notification.
     */
    private void handleError(String i_CallbackName, Error i_Error) {
        if (i_Error != null) {
            Log.w("BookController", "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")");
        } else {
            Log.w("BookController", "[" + i_CallbackName + "] Error (not specified)");
        }
    }
}
