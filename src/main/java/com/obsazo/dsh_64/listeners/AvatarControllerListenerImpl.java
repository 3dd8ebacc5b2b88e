/*
 * Relays avatar callbacks to the rest of the app. It handles three outcomes: a finished avatar
 * sync (903), a finished icon download (600) and a finished data download (601). Each success
 * wraps its result in a HashMap and dispatches it through ContentManager before logging. Unlike
 * the achievement and book listeners, its handleError only logs, so avatar failures produce no
 * notification at all. Progress, cancel and get callbacks are no-ops.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.Avatar;
import com.evtetec.AvatarControllerListener;
import com.evtetec.AvatarData;
import com.evtetec.Error;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class AvatarControllerListenerImpl extends AvatarControllerListener {
    @Override
    public void OnSyncAvatarsFromServer(@CheckForNull Error error, @Nonnull ArrayList<Avatar> arrayListOfAvatars) {
        if (error != null) {
            handleError("OnSyncAvatarsFromServer", error);
        } else {
            HashMap<String, Object> _data = new HashMap<String, Object>();
            // The whole synced list goes out under "avatars"; there is no per-avatar notification
            // for the sync itself.
            _data.put("avatars", arrayListOfAvatars);
            // Here the dispatch happens before the log line, so the "Notification sent" message
            // appears only after receivers have run.
            ContentManager.dispatchNotification(903, _data);
            Log.v("AvatarController", "Notification sent : NOTIFICATION_SYNC_AVATARS_COMPLETE");
        }
    }

    @Override
    public void OnAvatarIconDownloadProgress(@Nonnull Avatar avatar, double progress) {

    }

    @Override
    public void OnAvatarIconDownloadCompleted(@CheckForNull Error error, @Nonnull Avatar avatar) {
        if (error != null) {
            handleError("OnAvatarIconDownloadCompleted", error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Only the Avatar object is sent; receivers of 600 have to get the icon bytes from the
            // avatar themselves, because OnGetAvatarIcon is empty.
            data.put("avatar", avatar);
            ContentManager.dispatchNotification(600, data);
            Log.v("AvatarController", "Notification sent : NOTIFICATION_AVATAR_ICON_DOWNLOAD_COMPLETE");
        }
    }

    @Override
    public void OnAvatarIconDownloadCancelled(@Nonnull Avatar avatar) {

    }

    @Override
    public void OnAvatarDataDownloadProgress(@Nonnull Avatar avatar, double progress) {

    }

    @Override
    public void OnAvatarDataDownloadCompleted(@CheckForNull Error error, @Nonnull Avatar avatar) {
        if (error != null) {
            handleError("OnAvatarDataDownloadCompleted", error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("avatar", avatar);
            // Uses the same "avatar" key as the icon callback, so only the id (600 or 601) tells
            // the two completions apart.
            ContentManager.dispatchNotification(601, data);
            Log.v("AvatarController", "Notification sent : NOTIFICATION_AVATAR_DATA_DOWNLOAD_COMPLETE");
        }
    }

    @Override
    public void OnAvatarDataDownloadCancelled(@Nonnull Avatar avatar) {

    }

    @Override
    public void OnGetAvatarIcon(@Nonnull Avatar avatar, @CheckForNull byte[] avatarIcon) {

    }

    @Override
    public void OnGetAvatarData(@Nonnull Avatar avatar, @CheckForNull AvatarData avatarData) {

    }

    /**
     * It logs the callback name plus the error's code and type, and dispatches nothing, so UI
     * waiting on 903, 600 or 601 gets no signal when an avatar call fails.
     */
    private void handleError(String i_CallbackName, Error i_Error) {
        if (i_Error != null) {
            Log.w("AvatarController", "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")");
        } else {
            Log.w("AvatarController", "[" + i_CallbackName + "] Error (not specified)");
        }
    }

}
