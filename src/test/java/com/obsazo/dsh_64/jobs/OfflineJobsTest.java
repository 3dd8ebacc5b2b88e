package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.fragments.MyStatsFragment;
import com.obsazo.dsh_64.managers.ConnectionManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DownloadManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Book;
import com.evtetec.BookController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The backend going away after the start takes the app offline (errors counted by ConnectionManager up to its
 * threshold), the offline home keeps the downloaded books, the server status is polled, and the server's return brings
 * the online home back through the ONLINE alert; a launch with the backend already down; maintenance; the reachability
 * check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineJobsTest {
    @Rule
    public TemporaryFolder m_Temp = new TemporaryFolder();

    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Controller;
    /** The server status answers (917): true for one that carried an error. */
    private final List<Boolean> m_StatusAnswers = new ArrayList<>();
    private final ContentManager.NotificationListener m_StatusRecorder = new ContentManager.NotificationListener() {
        @Override
        public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
            if (i_NotificationType == 917) m_StatusAnswers.add(i_Data.get("error") != null);
        }
    };

    @Before
    public void setUp() throws Exception {
        StartHarness.resetProcess();
        ContentManager.addNotificationListener(m_StatusRecorder);
        m_Server = StartHarness.startServers();
    }

    @After
    public void tearDown() throws Exception {
        StartHarness.end(m_Controller);
    }

    @Test
    public void theServerGoingDownTakesTheAppOfflineAndItsReturnBringsTheOnlineHomeBack() throws Exception {
        launch();
        Book raft = ownAndDownload("bk-raft");

        // the user leaves the app and comes back: the reachability check runs at once (the server still up), the next
        // one in 10 s
        m_Controller.pause().resume();
        StartHarness.settle(1_000);
        assertFalse(ContentManager.OFFLINE_MODE);

        // the server goes down and the user opens My stats: its syncs fail, which takes the app offline
        File state = m_Temp.newFolder("backend");
        m_Server.saveState(state);
        StartHarness.stopServers();
        m_Controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_my_stats));
        assertTrue("offline", StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(3001), 5_000));
        assertTrue(ContentManager.OFFLINE_MODE);
        assertFalse(ConnectionManager.getInstance().isOnline());
        assertAlert(LocalizationManager.OFFLINE_TITLE, LocalizationManager.OFFLINE_MESSAGE);
        // the offline home: the user's books above the offline notice; My stats closed; the offline menu
        assertTrue(StartHarness.waitFor(() -> ids().equals(list("my-books", "OfflineFragment")), 5_000));
        // its list gets its books after the module shows
        StartHarness.waitFor(() -> myBooks().equals(list(raft.getTitle())), 5_000);
        assertEquals(list(raft.getTitle()), myBooks());
        assertEquals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.OFFLINE_MODULE_TITLE),
                StartHarness.homeModules(m_Controller.get()).get(1).title);
        assertFalse(hasFragment(MyStatsFragment.class));
        assertEquals(3, overflowSize());
        assertTrue(RefManager.getInstance().getBookController().IsBookDownloaded(raft));

        // the server status is polled while offline
        assertTrue(StartHarness.waitFor(() -> m_StatusAnswers.contains(true), 5_000));

        // the server comes back (with its users): the next poll or reachability check finds it within 10 s
        m_Server = StartHarness.startServers();
        m_Server.loadState(state);
        assertTrue("online", StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(3000), 15_000));
        assertFalse(ContentManager.OFFLINE_MODE);
        AlertDialog online = assertAlert(LocalizationManager.ONLINE_TITLE, LocalizationManager.ONLINE_MESSAGE);

        // OK starts the app's initialization again, which ends on the online home with the full menu
        int initialized = count(915);
        online.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(StartHarness.waitFor(() -> count(915) > initialized, 30_000));
        assertTrue(StartHarness.waitFor(() -> ids().contains("banners") && ids().contains("my-books") && !ids().contains("OfflineFragment"), 10_000));
        assertTrue(StartHarness.waitFor(() -> overflowSize() == 9, 5_000));
    }

    @Test
    public void aLaunchWithTheServerDownShowsTheOfflineHomeWithTheStoredBooksAndTheServersReturnBringsTheOnlineHome() throws Exception {
        launch();
        Book raft = ownAndDownload("bk-raft");
        File state = m_Temp.newFolder("backend");
        m_Server.saveState(state);

        // the app closes; the server goes down; the app is launched again in a new process
        m_Controller.pause().stop().destroy();
        StartHarness.resetProcess();
        StartHarness.stopServers();
        m_Controller = StartHarness.launch();
        assertTrue("offline", StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(3001), 15_000));
        assertAlert(LocalizationManager.OFFLINE_TITLE, LocalizationManager.OFFLINE_MESSAGE);
        assertTrue(StartHarness.waitFor(() -> ids().equals(list("my-books", "OfflineFragment")), 10_000));
        // its list gets its books after the module shows
        StartHarness.waitFor(() -> myBooks().equals(list(raft.getTitle())), 5_000);
        assertEquals(list(raft.getTitle()), myBooks());
        // the late answers of the launch's syncs reach no carousel that is gone
        StartHarness.settle(3_000);
        assertEquals(list("my-books", "OfflineFragment"), ids());

        m_Server = StartHarness.startServers();
        m_Server.loadState(state);
        assertTrue("online", StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(3000), 15_000));
        assertAlert(LocalizationManager.ONLINE_TITLE, LocalizationManager.ONLINE_MESSAGE).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(StartHarness.waitFor(() -> ids().contains("banners") && ids().contains("my-books") && !ids().contains("OfflineFragment"), 30_000));
    }

    @Test
    public void maintenanceShowsItsAlertWhoseOkLeadsToTheOfflineHome() throws Exception {
        launch();
        // the reachability check sees the host up all along and would end the maintenance mode: left out here
        ConnectionManager.getInstance().stopRoutine();
        m_Server.setMaintenance(true);

        // My stats' syncs answer 503: maintenance
        m_Controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_my_stats));
        assertTrue(StartHarness.waitFor(() -> !ConnectionManager.getInstance().isOnline(), 5_000));
        StartHarness.settle(300);
        assertTrue(ContentManager.OFFLINE_MODE);
        AlertDialog maintenance = assertAlert(LocalizationManager.MAINTENANCE_TITLE, LocalizationManager.MAINTENANCE_MESSAGE);
        // one alert, though more errors came after the switch
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count());
        // the status poll answers 503 too: still in maintenance
        assertTrue(StartHarness.waitFor(() -> m_StatusAnswers.contains(true), 5_000));
        assertFalse(ConnectionManager.getInstance().isOnline());

        // the home stays as it was until OK; then My stats closes and the offline home shows
        assertTrue(ids().contains("banners"));
        assertTrue(hasFragment(MyStatsFragment.class));
        maintenance.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(StartHarness.waitFor(() -> ids().equals(list("my-books", "OfflineFragment")), 5_000));
        assertFalse(hasFragment(MyStatsFragment.class));
        assertEquals(3, overflowSize());
    }

    @Test
    public void theReachabilityCheckFailingIsOneErrorBelowTheThresholdAndItsThirdFailureTakesTheAppOffline() throws Exception {
        launch();
        // the app's server unreachable: the check on the user's return fails
        StartHarness.stopServers();
        m_Controller.pause().resume();
        StartHarness.settle(3_000);

        // still online, the flag down: no alert, the online home
        assertFalse(ContentManager.OFFLINE_MODE);
        assertTrue(ConnectionManager.getInstance().isOnline());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ids().contains("banners"));

        // two more returns, two more failed checks: the threshold is reached
        m_Controller.pause().resume();
        StartHarness.settle(3_000);
        m_Controller.pause().resume();
        assertTrue("offline", StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(3001), 10_000));
        assertTrue(ContentManager.OFFLINE_MODE);
        assertFalse(ConnectionManager.getInstance().isOnline());
    }

    private void launch() throws Exception {
        m_Controller = StartHarness.launch();
        StartHarness.awaitInitialization();
        assertTrue(StartHarness.waitFor(() -> ids().contains("banners"), 10_000));
        // the user moves on once the last row, might-like (notification 400), shows its books
        assertTrue(StartHarness.waitFor(() -> StartHarness.homeModules(m_Controller.get()).stream()
                .anyMatch(m -> m.id.equals("might-like") && !m.items.isEmpty()), 10_000));
    }

    /** The guest owns the book (as after an unlock on the server), the app syncs its library and downloads it. */
    private Book ownAndDownload(String i_BookId) throws Exception {
        String userId = RefManager.getInstance().getUserController().GetCurrentUser().getUserId();
        m_Server.object("library").put(userId, new JSONArray().put(new JSONObject().put("bookId", i_BookId).put("purchased", true)
                .put("addedDate", "2016-06-01T00:00:00Z")));
        BookController books = RefManager.getInstance().getBookController();
        int synced = count(910);
        books.SyncUserBookWithServer();
        assertTrue(StartHarness.waitFor(() -> count(910) > synced, 10_000));
        Book book = books.GetBook(i_BookId);
        DownloadManager.getInstance().getQueue().ToggleDownloadForBook(book, true);
        assertTrue(StartHarness.waitFor(() -> books.IsBookDownloaded(book), 20_000));
        return book;
    }

    private AlertDialog assertAlert(String i_TitleKey, String i_MessageKey) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertEquals(LocalizationManager.getInstance().getLocalizedString(i_TitleKey), String.valueOf(shadowOf(alert).getTitle()));
        assertEquals(LocalizationManager.getInstance().getLocalizedString(i_MessageKey), String.valueOf(shadowOf(alert).getMessage()));
        return alert;
    }

    private List<String> ids() {
        return StartHarness.moduleIds(m_Controller.get());
    }

    private boolean hasFragment(Class<?> i_Type) {
        for (Fragment f : m_Controller.get().getSupportFragmentManager().getFragments()) {
            if (i_Type.isInstance(f)) return true;
        }
        return false;
    }

    /** The books of the home's first module (My books in the offline home). */
    private List<String> myBooks() {
        return StartHarness.homeModules(m_Controller.get()).get(0).items;
    }

    /** The items of the overflow ("more") menu the activity built last. */
    private int overflowSize() {
        Menu menu = StartHarness.menu(m_Controller.get());
        return menu == null ? -1 : menu.findItem(R.id.menu_item_more).getSubMenu().size();
    }

    private static int count(int i_Type) {
        int n = 0;
        for (int type : StartHarness.NOTIFICATIONS) if (type == i_Type) n++;
        return n;
    }

    private static List<String> list(String... i_Items) {
        List<String> out = new ArrayList<>();
        for (String item : i_Items) out.add(item);
        return out;
    }
}
