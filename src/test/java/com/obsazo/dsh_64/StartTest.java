/*
 * Drives the app's launcher activity under Robolectric through StartHarness, which resets process
 * state, starts the backend servers and launches MainMenuActivity. Each test keeps its controller
 * in a field so tearDown can end it. The first test checks the home modules against the game
 * configuration's home order and the carousels against the server's JSON. It then relaunches on
 * the same data to check that the user is kept. The other two tests change or withhold the server
 * before launch and wait for the alert the start shows instead of the home screen.
 */
package com.obsazo.dsh_64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.User;
import com.evtetec.UserController;
import com.evtetec.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

/**
 * The launcher activity starts the app on the stand-ins and shows the home screen; the start's rules that stop
 * it (a required update, no server on the first launch).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /**
     * Set by startServers; its JSON tables feed the app and are read back by the assertions. It
     * stays null in the test that runs without servers.
     */
    private BackendServer m_Server;
    /**
     * Replaced by each launch and handed to StartHarness.end in tearDown. It is cleared once the
     * first activity is destroyed in the relaunch test, then set again by the second launch.
     */
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a reset process, and the relaunch test resets again mid-test to
        // act as a new start.
        StartHarness.resetProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, so the launched activity is ended before the
        // next test resets the process.
        StartHarness.end(m_Controller);
    }

    @Test
    public void firstLaunchRegistersTheGuestAndShowsTheCatalogueAndTheNextLaunchKeepsTheUser() throws Exception {
        // Servers go up before launch, since the third test shows that launching with no server
        // ends in the offline alert.
        m_Server = StartHarness.startServers();
        m_Controller = StartHarness.launch();
        // Waits for initialization to finish before FuseManager is read, because its home order is
        // the expected module sequence.
        StartHarness.awaitInitialization();

        // the home modules in the game configuration's order ("localized" is for other languages than English)
        List<String> expected = new ArrayList<>(FuseManager.getInstance().getListFrom(FuseManager.PARAMETER.HOME_ORDER.getValue()));
        // remove(Object) drops the first "localized" entry. For example, the order [banners,
        // localized, my-books] expects [banners, my-books].
        expected.remove("localized");
        // Polls for up to 10 seconds until the shown module ids equal the expected list exactly,
        // order included. If it times out, the message lists the modules actually shown.
        assertTrue("home modules " + StartHarness.homeModules(m_Controller.get()), StartHarness.waitFor(() -> StartHarness.moduleIds(m_Controller.get()).equals(expected), 10_000));
        // each carousel with the stand-in's books, in its order (its list gets them after the module shows)
        JSONArray carousels = m_Server.array("carousels");
        // Maps each carousel id to its book titles in bookIds order, resolved through title(). For
        // example, bookIds [b1, b2] becomes the titles of those two books.
        Map<String, List<String>> carouselTitles = new HashMap<>();
        for (int i = 0; i < carousels.length(); i++) {
            JSONObject carousel = carousels.getJSONObject(i);
            List<String> titles = new ArrayList<>();
            JSONArray bookIds = carousel.getJSONArray("bookIds");
            for (int b = 0; b < bookIds.length(); b++) titles.add(title(bookIds.getString(b)));
            carouselTitles.put(carousel.getString("id"), titles);
        }
        // The result is ignored: this only gives the lists up to 5 seconds to fill, and the loop
        // below asserts the final state. Modules that are not carousels pass the match at once.
        StartHarness.waitFor(() -> StartHarness.homeModules(m_Controller.get()).stream()
                .allMatch(m -> !carouselTitles.containsKey(m.id) || carouselTitles.get(m.id).equals(m.items)), 5_000);
        // Counts only modules whose id is a server carousel and whose titles matched, so the 3
        // below counts carousels actually on screen.
        int carouselsShown = 0;
        for (StartHarness.HomeModule module : StartHarness.homeModules(m_Controller.get())) {
            if (!carouselTitles.containsKey(module.id)) continue;
            assertEquals(module.id, carouselTitles.get(module.id), module.items);
            carouselsShown++;
        }
        assertEquals(3, carouselsShown);

        // a guest the backend holds, its head of household selected
        UserController users = RefManager.getInstance().getUserController();
        User guest = users.GetCurrentUser();
        // The current user's id must be a key of the server's users object, showing that the guest
        // exists on the backend.
        assertTrue(m_Server.object("users").has(guest.getUserId()));
        UserProfile hoh = users.GetCurrentUserProfile();
        assertTrue(hoh.getHoh());
        // The selected profile must be the first profile the server lists for this user.
        assertEquals(m_Server.object("profiles").getJSONArray(guest.getUserId()).getJSONObject(0).getString("profileId"), hoh.getProfileId());

        // the next launch (a new process on the same data) finds the same user and reader
        m_Controller.pause().stop().destroy();
        m_Controller = null;
        StartHarness.resetProcess();
        // Users are counted after the first launch; an equal count after the relaunch shows that
        // no second guest was registered.
        int registered = m_Server.object("users").length();
        m_Controller = StartHarness.launch();
        StartHarness.awaitInitialization();
        assertEquals(guest.getUserId(), RefManager.getInstance().getUserController().GetCurrentUser().getUserId());
        assertEquals(hoh.getProfileId(), RefManager.getInstance().getUserController().GetCurrentUserProfile().getProfileId());
        assertEquals(registered, m_Server.object("users").length());
    }

    @Test
    public void aRequiredUpdateStopsTheStartWithItsAlert() throws Exception {
        m_Server = StartHarness.startServers();
        // Raises the server's Android minimumVersion to 99.0.0 before launch, so the version check
        // demands an update.
        m_Server.object("version").getJSONObject("platforms").getJSONObject("android").put("minimumVersion", "99.0.0");
        // Counted before launch so the test can later show that nobody was added.
        int registered = m_Server.object("users").length();
        m_Controller = StartHarness.launch();

        // Waits up to 30 seconds for notification 916 to be recorded, then settles so the alert is
        // built before it is read.
        assertTrue(StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(916), 30_000));
        StartHarness.settle(2_000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The alert's message must be exactly the localized update-required text.
        assertEquals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UPDATE_REQUIRED_MESSAGE),
                shadowOf(alert).getMessage().toString());
        // initialization never ran: no sync, nobody registered
        assertFalse(StartHarness.NOTIFICATIONS.contains(914));
        assertEquals(registered, m_Server.object("users").length());
    }

    @Test
    public void aFirstLaunchWithoutTheServerAsksForTheInternet() throws Exception {
        // no stand-in runs: the version check and the reachability check both fail
        m_Controller = StartHarness.launch();
        // Resolved before the wait so the poll compares against a fixed string. String.valueOf
        // turns a null message into "null" instead of throwing.
        String internetRequired = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.OFFLINE_INTERNET_REQUIRED_MESSAGE);

        // Polls for up to 40 seconds. Until the alert appears, the latest dialog can be null, not
        // showing, or a different dialog, and each of these returns false rather than failing.
        assertTrue(StartHarness.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && internetRequired.equals(String.valueOf(shadowOf(alert).getMessage()));
        }, 40_000));
        // The launch must also have switched ContentManager into offline mode.
        assertTrue(ContentManager.OFFLINE_MODE);
        assertFalse(StartHarness.NOTIFICATIONS.contains(915));
    }

    /**
     * Searches the server's books by id one by one. An unknown id fails the test with an
     * AssertionError instead of returning null, so a carousel pointing at a missing book is
     * reported.
     */
    private String title(String i_BookId) throws Exception {
        JSONArray books = m_Server.array("books");
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).getString("id").equals(i_BookId)) return books.getJSONObject(i).getString("title");
        }
        throw new AssertionError("no book " + i_BookId);
    }
}
