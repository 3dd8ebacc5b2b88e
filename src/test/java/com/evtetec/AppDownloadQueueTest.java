/*
 * Runs under Robolectric and checks the notifications ContentManager sends to its listener while
 * the app's DownloadManager queue downloads one owned book. setUp marks bk-raft as purchased for
 * u1 on the server, creates the app with a native access object whose IsWifi reads the wifi field,
 * and stores u1 and one catalogue entry in Core before adding the listener. tearDown removes the
 * listener before stopping the server and resetting Core.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** The app's DownloadManager queue and its listener: the notifications a book cell and the main menu get. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private final List<Integer> codes = new ArrayList<>();
    private final List<Object> progress = new ArrayList<>();
    /**
     * Records every notification code in order; for code 4 it also keeps the progress value from
     * the data map, so the test can read the last one.
     */
    private final ContentManager.NotificationListener listener = (code, data) -> {
        codes.add(code);
        if (code == 4) progress.add(data.get("progress"));
    };
    /**
     * Never assigned, so it stays false and IsWifi reports no wifi.
     */
    private boolean wifi;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(BackendServer.DATA);
        server.object("library").put("u1", new JSONArray().put(new JSONObject().put("bookId", "bk-raft").put("purchased", true)));
        AppController.createAppController(new ApplicationConfig(BackendServer.restUrl(), "channel", "promotion", "application/json",
                "DSC/Android/2.2.1", "en_US", BackendServer.cdnUrl(), tmp.newFolder("files").getPath()), new NativeAccess() {
            @Override public User GetKeychainUser() { return null; }
            @Override public boolean CanRetrieveAccountFromCloud() { return false; }
            @Override public User RetrieveCurrentUserFromCloud() { return null; }
            @Override public String GetFuseParameter(String datoParam) { return ""; }
            @Override public void StartFuseSession() { }
            @Override public boolean IsWifi() { return wifi; }
            @Override public void LogDisneyLoginCompleted(boolean success) { }
            @Override public String GetIDFV() { return ""; }
        });
        Core.store().put("user", Json.obj("userId", "u1"));
        // Only entry 2 of the server's books array is stored; the test relies on it being bk-raft,
        // which GetBook then finds.
        Core.store().put("books", new JSONArray().put(server.array("books").getJSONObject(2)));
        ContentManager.addNotificationListener(listener);
    }

    @After
    public void tearDown() {
        ContentManager.removeNotificationListener(listener);
        server.stop();
        Core.reset();
    }

    @Test
    public void offWifiTheAppConfirmsTheDataPlanThenTheDownloadReportsProgressAndCompletes() throws Exception {
        Book raft = AppControllerImpl.sInstance.mBook.GetBook("bk-raft");
        DownloadQueue queue = DownloadManager.getInstance().getQueue();
        // With wifi off, the first toggle (false) does not start the download; after code 816
        // arrives, toggling again with true lets it go ahead.
        queue.ToggleDownloadForBook(raft, false);
        pumpUntil(816);
        queue.ToggleDownloadForBook(raft, true);
        pumpUntil(5);
        // The last progress value must be exactly 1.0 and code 5 the last notification, after
        // which the book counts as downloaded.
        assertEquals(Double.valueOf(1.0), progress.get(progress.size() - 1));
        assertEquals(5, (int) codes.get(codes.size() - 1));
        assertTrue(AppControllerImpl.sInstance.mBook.IsBookDownloaded(raft));
    }

    private void pumpUntil(int code) throws InterruptedException {
        // A new run loop per call; up to 500 rounds of Update with 20 ms sleeps, about 10 seconds,
        // stopping as soon as the code appears anywhere in codes.
        ThreadPoolRunLoop loop = ThreadPoolRunLoop.createThreadPool();
        for (int i = 0; i < 500 && !codes.contains(code); i++) {
            loop.Update();
            Thread.sleep(20);
        }
        // On failure the message lists every code received.
        assertTrue(codes + " lacks " + code, codes.contains(code));
    }
}
