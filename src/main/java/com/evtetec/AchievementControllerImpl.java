/*
 * Keeps the current profile's achievements and statistics in the shared Store, refreshing them
 * from the server on worker threads and posting every outcome to listeners through RunLoop.
 * SyncAchievementsWithServer replaces the profile's stored list but carries over the seen marks
 * already stored, so a mark made locally survives a sync that the server has not caught up with.
 * mSync links a sync to GetUnseenAchievements, which waits for it. Every Store read and write
 * happens inside synchronized (store). Trophy images are downloaded through Assets into one file
 * per achievement id and read back from that file.
 */
package com.evtetec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * AchievementController in Java, for the current profile (UserController.GetCurrentUserProfile).
 * Store sections "achievements" (profileId to [Achievement]) and "statistics" (profileId to Statistic); trophies in
 * images/trophies/{achievementId}. The server unlocks achievements (on book completion); MarkAchievementSeen marks
 * one seen at once and tells the server (through the outbox when it cannot be reached), and a later sync keeps that
 * mark. GetUnseenAchievements answers after the achievements sync in flight, if any.
 */
final class AchievementControllerImpl extends AchievementController {
    /**
     * Callbacks are always posted through RunLoop rather than called on the worker thread that
     * produced the result.
     */
    final RunLoop.Listeners<AchievementControllerListener> mListeners = new RunLoop.Listeners<>();
    /** Completes when the last achievements sync ended. */
    private volatile CompletableFuture<Void> mSync = CompletableFuture.completedFuture(null);

    @Override
    public void AddAchievementControllerListener(AchievementControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncAchievementsWithServer() {
        CompletableFuture<Void> synced = new CompletableFuture<>();
        // Set before the work is queued, so a GetUnseenAchievements call made right after this
        // returns waits for this sync and not for an earlier, finished one.
        mSync = synced;
        Core.work(() -> {
            Error error = null;
            try {
                String profileId = profileId();
                JSONArray achievements = Json.array(Json.list(Http.getArray(path(profileId) + "/achievements"), Json::achievement), Json::of);
                Store store = Core.store();
                synchronized (store) {
                    JSONObject section = store.object("achievements");
                    Set<String> seen = new HashSet<>();
                    // Collects the ids already marked seen in the stored list, because the
                    // server's fresh list may not carry those marks yet.
                    for (Achievement a : Json.list(section.optJSONArray(profileId), Json::achievement)) if (a.getSeen()) seen.add(a.getAchievementId());
                    for (int i = 0; i < achievements.length(); i++) {
                        JSONObject a = achievements.optJSONObject(i);
                        // For example, if A1 is stored as seen and the server sends A1 unseen plus
                        // A2, then A1 is stored as seen and A2 is stored as sent.
                        if (seen.contains(a.optString("achievementId"))) put(a, "seen", true);
                    }
                    put(section, profileId, achievements);
                    store.changed();
                }
            } catch (Http.Failure f) {
                error = f.error;
            } finally {
                // Completed in finally, so waiting GetUnseenAchievements calls still run when the
                // fetch fails with an Http.Failure.
                synced.complete(null);
            }
            Error result = error;
            // Read back from the store, so on failure listeners get the previously stored list
            // together with the error.
            ArrayList<Achievement> achievements = GetAchievements();
            mListeners.post(l -> l.OnSyncAchievementsWithServer(result, achievements));
        });
    }

    @Override
    public ArrayList<Achievement> GetAchievements() {
        Store store = Core.store();
        String profileId = profileId();
        synchronized (store) {
            // The current profile id is "" when there is no profile, so this then reads the ""
            // entry.
            return Json.list(store.object("achievements").optJSONArray(profileId), Json::achievement);
        }
    }

    /** The stored achievements completed and not seen; each listener gets its own list (MyStatsFragment empties it). */
    @Override
    public void GetUnseenAchievements() {
        // If mSync is already complete, thenRun runs the filter at once on the caller's thread;
        // otherwise it runs on the thread that completes the sync.
        mSync.thenRun(() -> {
            ArrayList<Achievement> unseen = new ArrayList<>();
            for (Achievement a : GetAchievements()) if (a.getCompleted() && !a.getSeen()) unseen.add(a);
            mListeners.post(l -> l.OnGetUnseenAchievements(null, new ArrayList<>(unseen)));
        });
    }

    @Override
    public void MarkAchievementSeen(Achievement achievement) {
        String profileId = profileId();
        String id = achievement.getAchievementId();
        Store store = Core.store();
        // The mark is stored before the server call, so a GetUnseenAchievements made right away
        // already leaves it out; every entry with this id is marked.
        synchronized (store) {
            JSONArray achievements = store.object("achievements").optJSONArray(profileId);
            for (int i = 0; achievements != null && i < achievements.length(); i++) {
                JSONObject a = achievements.optJSONObject(i);
                if (a != null && id.equals(a.optString("achievementId"))) put(a, "seen", true);
            }
            store.changed();
        }
        // Built on the calling thread, so the request uses the profile that was current at call
        // time.
        String path = path(profileId) + "/achievements/" + Http.enc(id) + "/seen";
        Core.work(() -> {
            Error error = null;
            try {
                Http.send("POST", path, new JSONObject());
            } catch (Http.Failure f) {
                // A transport failure is queued for later with Core.defer and reported with a null
                // error; any other failure is reported, but the local seen mark stays.
                if (f.isTransport()) Core.defer("POST", path, new JSONObject());
                else error = f.error;
            }
            Error result = error;
            mListeners.post(l -> l.OnMarkAchievementSeen(result, id));
        });
    }

    @Override
    public boolean IsAchievementTrophyDownloaded(Achievement achievement) {
        return trophy(achievement).isFile();
    }

    /** Completed with the trophy's bytes (never null on success). */
    @Override
    public void DownloadAchievementTrophy(Achievement achievement, String url) {
        // The key is per achievement id, so a second download of the same trophy joins the running
        // job instead of starting another.
        Assets.download("trophy:" + achievement.getAchievementId(), url, trophy(achievement), new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                // Percent from 0 to 100: 512 of 2048 bytes gives 25.0, and an unknown total (-1)
                // gives 0.
                double percent = total > 0 ? 100.0 * done / total : 0;
                mListeners.post(l -> l.OnAchievementTrophyDownloadProgress(achievement, done, total, percent));
            }

            @Override
            public void done(Error error) {
                // A download that succeeded but whose file cannot be read is reported as
                // INTERNALAPPLICATIONERROR, so a null error always comes with bytes.
                byte[] bytes = error == null ? Assets.read(trophy(achievement)) : null;
                Error result = error == null && bytes == null
                        ? new Error(ErrorType.APPLICATION, ErrorCode.INTERNALAPPLICATIONERROR, "trophy unreadable") : error;
                mListeners.post(l -> l.OnAchievementTrophyDownloadCompleted(result, achievement, bytes));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnAchievementTrophyDownloadCancelled(achievement));
            }
        });
    }

    @Override
    public void CancelAchievementTrophyDownload(Achievement achievement) {
        Assets.cancel("trophy:" + achievement.getAchievementId());
    }

    @Override
    public byte[] GetAchievementTrophy(Achievement achievement) {
        // Null when the trophy file is missing or cannot be read.
        return Assets.read(trophy(achievement));
    }

    @Override
    public void GetAchievementTrophyAsync(Achievement achievement) {
        Core.work(() -> {
            byte[] bytes = GetAchievementTrophy(achievement);
            mListeners.post(l -> l.OnGetAchievementTrophy(achievement, bytes));
        });
    }

    @Override
    public void SyncStatisticsWithServer() {
        Core.work(() -> {
            Error result = Core.attempt(() -> {
                String profileId = profileId();
                Statistic statistic = Json.statistic(Http.getObject(path(profileId) + "/statistics"));
                Store store = Core.store();
                synchronized (store) {
                    // The profile's statistic is replaced whole, with no merge of local state as
                    // in the achievements sync.
                    put(store.object("statistics"), profileId, Json.of(statistic));
                    store.changed();
                }
            });
            // Read back from the store, so on failure listeners get the last stored statistic, or
            // null.
            Statistic statistic = GetStatistics();
            mListeners.post(l -> l.OnSyncStatisticsWithServer(result, statistic));
        });
    }

    @Override
    public Statistic GetStatistics() {
        Store store = Core.store();
        String profileId = profileId();
        synchronized (store) {
            JSONObject statistic = store.object("statistics").optJSONObject(profileId);
            // Null until a sync has stored a statistic for this profile.
            return statistic == null ? null : Json.statistic(statistic);
        }
    }

    private static String profileId() {
        UserProfile profile = AppControllerImpl.sInstance.mUser.GetCurrentUserProfile();
        return profile == null ? "" : profile.getProfileId();
    }

    private static String path(String profileId) {
        // Both ids are escaped with Http.enc before they go into the path.
        return "users/" + Http.enc(Core.userId()) + "/profiles/" + Http.enc(profileId);
    }

    private static File trophy(Achievement achievement) {
        return Core.file("images/trophies/" + achievement.getAchievementId());
    }

    /**
     * Wraps the checked JSONException in an unchecked exception, so callers inside loops and
     * lambdas need no throws clause.
     */
    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
