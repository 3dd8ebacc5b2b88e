/*
 * Turns achievement and statistic callbacks into app-wide notifications. On success, each handled
 * callback puts its result into a string-keyed HashMap and passes it to
 * ContentManager.dispatchNotification with a fixed numeric id. On failure, the callback passes the
 * error to handleError, which logs the error's code and type and broadcasts the Error itself under
 * id 810. The trophy progress, cancel and get callbacks do nothing. The class keeps no state, so
 * the callbacks do not depend on each other or on the order they arrive in.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.Achievement;
import com.evtetec.AchievementControllerListener;
import com.evtetec.Error;
import com.evtetec.Statistic;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class AchievementControllerListenerImpl extends AchievementControllerListener {
    @Override
    public void OnSyncAchievementsWithServer(@CheckForNull Error i_Error, @Nonnull ArrayList<Achievement> arrayOfAchievements) {
        // A non-null error takes precedence, so id 500 is dispatched only for successful syncs and
        // receivers never see a partial list alongside an error.
        if (i_Error != null) {
            handleError("OnSyncAchievementsWithServer", i_Error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Receivers read the list under the exact key "achievements"; renaming the key
            // silently breaks them.
            data.put("achievements", arrayOfAchievements);
            Log.v("AchievementController", "Notification sent : NOTIFICATION_SYNC_ACHIEVEMENTS_COMPLETE");
            // The map is handed over as is and not copied, so receivers share the same ArrayList
            // instance the callback received.
            ContentManager.dispatchNotification(500, data);
        }
    }

    @Override
    public void OnGetUnseenAchievements(@CheckForNull Error i_Error, @Nonnull ArrayList<Achievement> arrayOfAchievements) {
        if (i_Error != null) {
            handleError("OnGetUnseenAchievements", i_Error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("achievements", arrayOfAchievements);
            Log.v("AchievementController", "Notification sent : NOTIFICATION_UNSEEN_ACHIEVEMENT_COMPLETE");
            ContentManager.dispatchNotification(503, data);
        }
    }

    @Override
    public void OnMarkAchievementSeen(@CheckForNull Error i_Error, @Nonnull String i_AchievementId) {
        // A successful mark-as-seen produces no notification; only failures surface, through id
        // 810.
        if (i_Error != null) {
            handleError("OnMarkAchievementSeen", i_Error);
        }
    }

    @Override
    public void OnAchievementTrophyDownloadCompleted(@CheckForNull Error i_Error, @Nonnull Achievement i_Achievement, @CheckForNull byte[] i_PrimaryTrophyData) {
        if (i_Error != null) {
            handleError("OnAchievementTrophyDownloadCompleted", i_Error);
        } else {
            HashMap<String, Object> _data = new HashMap<String, Object>();
            _data.put("achievement", i_Achievement);
            // i_PrimaryTrophyData may be null even on success; HashMap stores the null value, so
            // receivers of 502 find the "data" key present but must null-check its value.
            _data.put("data", i_PrimaryTrophyData);
            Log.v("AchievementController", "Notification sent : NOTIFICATION_TROPHY_DOWNLOAD_COMPLETE");
            ContentManager.dispatchNotification(502, _data);
        }
    }

    @Override
    public void OnAchievementTrophyDownloadProgress(@Nonnull Achievement achievement, double downloaded, double size, double progress) {

    }

    @Override
    public void OnAchievementTrophyDownloadCancelled(@Nonnull Achievement achievement) {

    }

    @Override
    public void OnGetAchievementTrophy(@Nonnull Achievement achievement, @CheckForNull byte[] data) {

    }

    @Override
    public void OnSyncStatisticsWithServer(@CheckForNull Error i_Error, @CheckForNull Statistic i_Statistic) {
        if (i_Error != null) {
            handleError("OnSyncStatisticsWithServer", i_Error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // i_Statistic is allowed to be null while the error is also null; the notification is
            // still dispatched, with a null value under "statistic".
            data.put("statistic", i_Statistic);

            Log.v("AchievementController", "Notification sent : NOTIFICATION_SYNC_STATISTICS_COMPLETE");

            ContentManager.dispatchNotification(501, data);
        }
    }

    /**
     * Shared failure path: it logs the callback name with the error's code and type, then
     * broadcasts the Error so the UI can react without knowing which callback failed.
     */
    private void handleError(String i_CallbackName, Error i_Error) {
        if (i_Error != null) {
            Log.w("AchievementController", "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")");
            HashMap<String, Object> _data = new HashMap<String, Object>();
            _data.put("error", i_Error);
            // The same error id 810 and the same "error" key are used by
            // BookControllerListenerImpl, so one receiver can handle failures from both
            // controllers.
            ContentManager.dispatchNotification(810, _data);
        } else {
            // With a null error nothing is dispatched; only a warning without code or type is
            // logged.
            Log.w("AchievementController", "[" + i_CallbackName + "] Error (not specified)");
        }
    }
}
