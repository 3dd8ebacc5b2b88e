/*
 * Drives the achievement controller of a fully initialized app against a local backend server.
 * setUp seeds one user with one profile, builds the app, registers listeners that append each
 * callback to events as its name followed by its arguments, and waits for initialization to
 * succeed. Each test asks for work, then await pumps the run loop's Update until the matching
 * callback has been recorded and takes it out. tearDown stops the server and resets Core, so each
 * test starts from an empty store.
 */
package com.evtetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.backend.AchievementApi;
import stubs.backend.BackendServer;

/** Achievements and statistics of the current profile against the backend stand-in, as MyStatsFragment asks for them. */
public class AchievementControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private AppControllerImpl app;
    private String profileId;
    /**
     * One run loop for the whole test; await calls its Update so queued work and callbacks can
     * advance.
     */
    private final ThreadPoolRunLoop loop = ThreadPoolRunLoop.createThreadPool();
    /**
     * Copy-on-write, so await can iterate and remove while a listener adds an event without a
     * ConcurrentModificationException.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The user and profile below are put into the server's objects before the app ever asks
        // for them.
        server = BackendServer.start(BackendServer.DATA);
        // User u1 with every other field empty, zero or false; the same object goes to the server
        // and to Core's store, so both sides agree on the current user.
        User user = new User("u1", "", "", "", "", "", "", "", 0, 0, false, false, false, new ArrayList<>(), false, false, false, false, false);
        server.object("users").put("u1", Json.of(user));
        // The profiles object maps a user id to an array of profiles; here u1 has the single
        // profile p1.
        server.object("profiles").put("u1", new JSONArray().put(Json.of(new UserProfile("p1", "u1", "owl", "", "", 0, "en_US", 0, 0, 3, true, ""))));
        // The last argument, the native access object, is null here, and the files directory is a
        // fresh temporary folder.
        app = (AppControllerImpl) AppController.createAppController(new ApplicationConfig(BackendServer.restUrl(), "channel", "promotion",
                "application/json", "DSC/Android/2.2.1", "en_US", BackendServer.cdnUrl(), tmp.newFolder("files").getPath()), null);
        // Core's stored user is set after the app is created but before InitializeApplication, so
        // start-up works with u1.
        Core.store().put("user", Json.of(user));
        app.SetAppListener(new AppControllerListener() {
            @Override public void OnInitializeApplication(Error error) { events.add(new Object[]{"OnInitializeApplication", error}); }
            @Override public void OnInitializeWidget(Error error) { }
        });
        // Only the callbacks the tests await are recorded; the progress, cancel and trophy-lookup
        // callbacks are left empty.
        app.mAchievement.AddAchievementControllerListener(new AchievementControllerListener() {
            @Override public void OnSyncAchievementsWithServer(Error e, ArrayList<Achievement> list) { events.add(new Object[]{"OnSyncAchievementsWithServer", e, list}); }
            @Override public void OnGetUnseenAchievements(Error e, ArrayList<Achievement> list) { events.add(new Object[]{"OnGetUnseenAchievements", e, list}); }
            @Override public void OnMarkAchievementSeen(Error e, String id) { events.add(new Object[]{"OnMarkAchievementSeen", e, id}); }
            @Override public void OnAchievementTrophyDownloadProgress(Achievement a, double done, double total, double p) { }
            @Override public void OnAchievementTrophyDownloadCompleted(Error e, Achievement a, byte[] trophy) { events.add(new Object[]{"OnAchievementTrophyDownloadCompleted", e, trophy}); }
            @Override public void OnAchievementTrophyDownloadCancelled(Achievement a) { }
            @Override public void OnGetAchievementTrophy(Achievement a, byte[] trophy) { }
            @Override public void OnSyncStatisticsWithServer(Error e, Statistic s) { events.add(new Object[]{"OnSyncStatisticsWithServer", e, s}); }
        });
        app.InitializeApplication();
        // Initialization must report a null error before the profile id is read; the id is taken
        // from the controller instead of being assumed.
        assertNull(await("OnInitializeApplication")[1]);
        profileId = app.mUser.GetCurrentUserProfile().getProfileId();
    }

    @After
    public void tearDown() {
        server.stop();
        Core.reset();
    }

    @Test
    public void completingABookUnlocksAnAchievementThatIsUnseenUntilMarkedSeen() throws Exception {
        // Before any book is completed the unseen list is empty, no achievement is completed and
        // the read count is 0.
        assertTrue(syncContent().isEmpty());
        for (Achievement achievement : app.mAchievement.GetAchievements()) assertFalse(achievement.getCompleted());
        assertEquals(0, app.mAchievement.GetStatistics().getNbrBookRead());

        // Completing b1 twice counts once: afterwards there is exactly one unseen achievement,
        // first-book with step value 1, and 1 book read on 1 day.
        AchievementApi.bookCompleted(server, "u1", profileId, "b1");
        AchievementApi.bookCompleted(server, "u1", profileId, "b1");
        ArrayList<Achievement> unseen = syncContent();
        assertEquals(1, unseen.size());
        Achievement first = unseen.get(0);
        assertEquals("first-book", first.getAchievementId());
        assertEquals(1, first.getUserProfileAchievementSteps().get(0).getCurrentGoalValue());
        assertEquals(1, app.mAchievement.GetStatistics().getNbrBookRead());
        assertEquals(1, app.mAchievement.GetStatistics().getNbrDayBookRead());
        // Only first-book is completed; every other achievement stays open.
        for (Achievement achievement : app.mAchievement.GetAchievements()) {
            assertEquals(achievement.getAchievementId().equals("first-book"), achievement.getCompleted());
        }

        app.mAchievement.DownloadAchievementTrophy(first, "https://static.fables.example/achievements/first-book/assets/trophy-xhdpi.png");
        Object[] trophy = await("OnAchievementTrophyDownloadCompleted");
        assertNull(trophy[1]);
        // The bytes must equal the file under the fixture's cdn folder with the same path,
        // although the requested URL names another host; GetAchievementTrophy then returns the
        // same bytes without a new download.
        byte[] expected = Files.readAllBytes(new File(BackendServer.DATA, "cdn/achievements/first-book/assets/trophy-xhdpi.png").toPath());
        assertArrayEquals(expected, (byte[]) trophy[2]);
        assertArrayEquals(expected, app.mAchievement.GetAchievementTrophy(first));

        // Once marked seen, first-book no longer appears in the next unseen list.
        app.mAchievement.MarkAchievementSeen(first);
        assertNull(await("OnMarkAchievementSeen")[1]);
        assertTrue(syncContent().isEmpty());
    }

    @Test
    public void aSeenMarkMadeWhileTheServerIsDownHoldsAndReachesItLater() throws Exception {
        AchievementApi.bookCompleted(server, "u1", profileId, "b1");
        Achievement first = syncContent().get(0);

        // During maintenance the mark still reports a null error, and the next sync already leaves
        // it out of the unseen list, so the mark is held locally.
        server.setMaintenance(true);
        app.mAchievement.MarkAchievementSeen(first);
        assertNull(await("OnMarkAchievementSeen")[1]);
        server.setMaintenance(false);
        assertTrue(syncContent().isEmpty());

        // Core.tick sends the pending mark; only then does the server's achievementProgress record
        // first-book as seen for this profile.
        Core.tick();
        assertTrue(server.object("achievementProgress").getJSONObject(profileId).getJSONObject("first-book").getBoolean("seen"));
    }

    /** MyStatsFragment.syncContent: achievements, statistics, then the unseen ones; returns those. */
    @SuppressWarnings("unchecked")
    private ArrayList<Achievement> syncContent() throws InterruptedException {
        // All three requests are issued before any await; await picks each callback by name, so
        // the order in which they arrive does not matter.
        app.mAchievement.SyncAchievementsWithServer();
        app.mAchievement.SyncStatisticsWithServer();
        app.mAchievement.GetUnseenAchievements();
        assertNull(await("OnSyncAchievementsWithServer")[1]);
        assertNull(await("OnSyncStatisticsWithServer")[1]);
        return (ArrayList<Achievement>) await("OnGetUnseenAchievements")[2];
    }

    /** Runs Update (as the app's timer does) until the named callback has come; returns and forgets it. */
    private Object[] await(String name) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds, calling Update each round; if the callback
        // never comes the test fails with "no" and the name.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            loop.Update();
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    // The first matching event in arrival order is taken; removing it makes a
                    // later await for the same name wait for a fresh callback.
                    events.remove(event);
                    return event;
                }
            }
        }
        throw new AssertionError("no " + name);
    }
}
