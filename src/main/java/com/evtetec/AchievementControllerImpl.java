package com.evtetec;

import java.util.ArrayList;

/**
 * AchievementController in Java (notes/core.md 3.12); issue 4 fills the method bodies.
 */
final class AchievementControllerImpl extends AchievementController {
    final RunLoop.Listeners<AchievementControllerListener> mListeners = new RunLoop.Listeners<>();

    @Override
    public void AddAchievementControllerListener(AchievementControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncAchievementsWithServer() {
    }

    @Override
    public ArrayList<Achievement> GetAchievements() {
        return new ArrayList<>();
    }

    @Override
    public void GetUnseenAchievements() {
    }

    @Override
    public void MarkAchievementSeen(Achievement achievement) {
    }

    @Override
    public boolean IsAchievementTrophyDownloaded(Achievement achievement) {
        return false;
    }

    @Override
    public void DownloadAchievementTrophy(Achievement achievement, String url) {
    }

    @Override
    public void CancelAchievementTrophyDownload(Achievement achievement) {
    }

    @Override
    public byte[] GetAchievementTrophy(Achievement achievement) {
        return null;
    }

    @Override
    public void GetAchievementTrophyAsync(Achievement achievement) {
    }

    @Override
    public void SyncStatisticsWithServer() {
    }

    @Override
    public Statistic GetStatistics() {
        return null;
    }
}
