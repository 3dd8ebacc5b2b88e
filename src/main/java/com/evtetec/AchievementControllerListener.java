package com.evtetec;

import java.util.ArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Callbacks for AchievementController; an error argument may be null, and is checked for null.
 */
public abstract class AchievementControllerListener {
    public abstract void OnSyncAchievementsWithServer(@CheckForNull Error error, @Nonnull ArrayList<Achievement> achievements);

    public abstract void OnGetUnseenAchievements(@CheckForNull Error error, @Nonnull ArrayList<Achievement> achievements);

    public abstract void OnMarkAchievementSeen(@CheckForNull Error error, @Nonnull String achievementId);

    /**
     * Progress is reported as three doubles: bytes downloaded, total, and percent.
     */
    public abstract void OnAchievementTrophyDownloadProgress(@Nonnull Achievement achievement, double downloaded, double total, double percent);

    /**
     * The trophy bytes may be null, for instance when error is set.
     */
    public abstract void OnAchievementTrophyDownloadCompleted(@CheckForNull Error error, @Nonnull Achievement achievement, @CheckForNull byte[] trophy);

    public abstract void OnAchievementTrophyDownloadCancelled(@Nonnull Achievement achievement);

    public abstract void OnGetAchievementTrophy(@Nonnull Achievement achievement, @CheckForNull byte[] trophy);

    public abstract void OnSyncStatisticsWithServer(@CheckForNull Error error, @CheckForNull Statistic statistics);
}
