package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsazo.dsh_64.MainActivity;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.managers.DownloadManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Book;
import com.evtetec.BookController;
import com.evtetec.UserController;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import stubs.backend.BackendServer;

/**
 * The core harness screen (MainActivity), opened beside the running app: each of its buttons calls the core,
 * and the answer comes back (a notification of the app's listeners, or the harness's log).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HarnessJobsTest {
    /** The book the harness reads and opens (its id is written in MainActivity). */
    private static final String HARNESS_BOOK = "afb5e880-e28c-11e3-97d2-0a2fb3121544";

    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Controller;
    private ActivityController<MainActivity> m_Harness;

    @Before
    public void setUp() throws Exception {
        m_Server = StartHarness.begin();
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before the harness was built, and then there is no timer to
        // cancel.
        if (m_Harness != null) {
            // the harness's own callback timer, which nothing stops
            Field timer = MainActivity.class.getDeclaredField("mTimer");
            // The field is private and found by its name, so renaming it breaks every teardown. It
            // is cancelled before the activity is destroyed so that no task fires into a dead
            // activity or into the next test.
            timer.setAccessible(true);
            ((Timer) timer.get(m_Harness.get())).cancel();
            m_Harness.pause().stop().destroy();
        }
        if (m_Controller != null) m_Controller.destroy();
        StartHarness.resetProcess();
        StartHarness.stopServers();
    }

    @Test
    public void theHarnessButtonsReachTheRunningCoreAndItsAnswersComeBack() throws Exception {
        // the app runs; its guest reads as a subscriber
        m_Controller = StartHarness.launch();
        // The current user is read only after 915 has arrived, and the wait allows up to 30
        // seconds.
        assertTrue(StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(915), 30_000));
        UserController users = RefManager.getInstance().getUserController();
        BookController books = RefManager.getInstance().getBookController();
        String userId = users.GetCurrentUser().getUserId();
        // Only the server's record changes here; the app holds whatever it fetched before.
        m_Server.object("users").getJSONObject(userId).put("subscriber", true);

        // the harness comes in front
        m_Controller.pause().stop();
        // The app's activity is paused and stopped first, as when another activity comes in front.
        m_Harness = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared so that log() holds only lines written after the harness opened.
        ShadowLog.clear();

        // Sync: avatars, ranks, books and product bundles synced
        int from = StartHarness.NOTIFICATIONS.size();
        // The count is taken before the click, so since(from) holds only notifications that
        // arrived after it. containsAll ignores their order and any repeats.
        click("Sync");
        assertTrue(StartHarness.waitFor(() -> since(from).containsAll(list(903, 904, 902, 912)), 10_000));

        // Get books: the core's catalogue in the log
        click("Get books");
        List<String> logged = log();
        assertFalse(books.GetBooks().isEmpty());
        for (Book book : books.GetBooks()) assertTrue(logged.contains("[Book: Name: " + book.getTitle() + "."));

        // Get user: the current user's readers synced
        int beforeUser = StartHarness.NOTIFICATIONS.size();
        click("Get user");
        assertTrue(StartHarness.waitFor(() -> since(beforeUser).contains(911), 10_000));

        // Get user profile: the first reader selected
        click("Get user profile");
        assertTrue(log().contains("User Profile selected."));
        assertEquals(users.GetUserProfiles().get(0).getProfileId(), users.GetCurrentUserProfile().getProfileId());

        // Open book, the book not on the device: nothing opens
        int beforeOpen = StartHarness.NOTIFICATIONS.size();
        click("Open book");
        // The absence of 1000 means something only after a wait, and 1.5 seconds is all the wait
        // it gets.
        StartHarness.settle(1_500);
        assertFalse(since(beforeOpen).contains(1000));

        // Read book: the server grants the reading, the book's package comes back
        click("Read book");
        // The range starts before the first Open book click, so a 15 caused by either click is
        // accepted.
        assertTrue(StartHarness.waitFor(() -> since(beforeOpen).contains(15), 10_000));
        JSONArray library = m_Server.object("library").getJSONArray(userId);
        boolean granted = false;
        // Any entry with the book's id counts, wherever it sits in the library.
        for (int i = 0; i < library.length(); i++) granted |= HARNESS_BOOK.equals(library.getJSONObject(i).getString("bookId"));
        assertTrue(granted);

        // downloaded, Open book opens it for the reader
        Book book = books.GetBook(HARNESS_BOOK);
        // The download goes through the queue directly, not through a harness button.
        DownloadManager.getInstance().getQueue().ToggleDownloadForBook(book, true);
        assertTrue(StartHarness.waitFor(() -> books.IsBookDownloaded(book), 20_000));
        int beforeReader = StartHarness.NOTIFICATIONS.size();
        click("Open book");
        assertTrue(StartHarness.waitFor(() -> since(beforeReader).contains(1000), 10_000));
    }

    private void click(String i_Text) throws InterruptedException {
        Button button = find(m_Harness.get().getWindow().getDecorView(), i_Text);
        // performClick is false when the button has no click listener, so a button without an
        // action fails here too. The text names it in the failure message.
        assertTrue(i_Text, button != null && button.performClick());
        StartHarness.settle(100);
    }

    /**
     * Searches depth first and returns the first button in tree order whose text equals i_Text
     * exactly.
     */
    private static Button find(View i_View, String i_Text) {
        if (i_View instanceof Button && i_Text.equals(((Button) i_View).getText().toString())) return (Button) i_View;
        if (i_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) i_View).getChildCount(); i++) {
                Button found = find(((ViewGroup) i_View).getChildAt(i), i_Text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> log() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) out.add(item.msg);
        return out;
    }

    /**
     * Copied, since the notifications keep growing while the test waits on them.
     */
    private static List<Integer> since(int i_From) {
        return new ArrayList<>(StartHarness.NOTIFICATIONS.subList(i_From, StartHarness.NOTIFICATIONS.size()));
    }

    private static List<Integer> list(Integer... i_Items) {
        List<Integer> out = new ArrayList<>();
        for (Integer item : i_Items) out.add(item);
        return out;
    }
}
