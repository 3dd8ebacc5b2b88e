package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.obsazo.dsh_64.listeners.UserControllerListenerImpl;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.security.Permission;

import stubs.backend.BackendServer;

/**
 * The app's texts come from the server's strings of the current locale, falling back to the app's resources
 * for the keys the server lacks; a change of the device's language restarts the app, which then shows the server's
 * French strings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class LocalizationJobsTest {
    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        m_Server = StartHarness.begin();
    }

    @After
    public void tearDown() throws Exception {
        StartHarness.end(m_Controller);
    }

    @Test
    public void theServersStringsShowAndAChangeToFrenchRestartsTheAppInFrench() throws Exception {
        launch();
        JSONObject english = m_Server.object("strings").getJSONObject("en_US");
        assertEquals(english.getString(LocalizationManager.NAVIGATION_STATISTICS), menuTitle(R.id.menu_item_my_stats));
        assertEquals("en_US", SharedPrefHelper.getString(m_Controller.get(), SharedPrefHelper.KEY_CURRENT_LOCALE, ""));

        // the device's language changes to French: the screen is made again, and the app restarts itself through its
        // launch intent and ends its process
        RuntimeEnvironment.setQualifiers("+fr-rFR");
        NoExit exit = new NoExit();
        // the core delivers nothing from here until the process has ended, as no callback lands in a process that
        // exits; what it delivered before runs first, while the screen that it was for is still there
        Field drainLock = Class.forName("com.evtetec.RunLoop").getDeclaredField("sDrainLock");
        drainLock.setAccessible(true);
        synchronized (drainLock.get(null)) {
            shadowOf(Looper.getMainLooper()).idle();
            System.setSecurityManager(exit);
            try {
                m_Controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
                fail("the process goes on");
            } catch (ExitCalled e) {
                assertEquals(0, e.status);
            } finally {
                System.setSecurityManager(null);
            }
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(restart);
            assertEquals(MainMenuActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertEquals("fr_FR", SharedPrefHelper.getString(RuntimeEnvironment.getApplication(), SharedPrefHelper.KEY_CURRENT_LOCALE, ""));

            // the new process (same data) starts in French: the server's French strings once its sync ended
            m_Controller = null;
            StartHarness.resetProcess();
        }
        launch();
        JSONObject french = m_Server.object("strings").getJSONObject("fr_FR");
        assertEquals("fr_FR", ProfileManager.getInstance().getCurrentLocale().getCode());
        assertTrue(StartHarness.waitFor(() -> french.optString(LocalizationManager.NAVIGATION_STATISTICS).equals(menuTitle(R.id.menu_item_my_stats)), 5_000));
        assertEquals(french.getString(LocalizationManager.NAVIGATION_CHANGE_READER), menuTitle(R.id.menu_item_change_reader));
        // the home's French module and its French books
        assertTrue(StartHarness.waitFor(() -> titles().contains(french.optString(LocalizationManager.MODULE_CAROUSEL_LOCALIZED)), 10_000));
        assertTrue(titles().contains(french.getString(LocalizationManager.MODULE_MY_BOOKS_TITLE)));
        int index = titles().indexOf(french.getString(LocalizationManager.MODULE_CAROUSEL_LOCALIZED));
        // its list gets its books after the module shows
        StartHarness.waitFor(() -> !StartHarness.homeModules(m_Controller.get()).get(index).items.isEmpty(), 5_000);
        StartHarness.HomeModule localized = StartHarness.homeModules(m_Controller.get()).get(index);
        assertEquals("localized", localized.id);
        assertTrue(localized.items.toString(), localized.items.contains("Luna et l'\u00e9toile perdue"));
    }

    @Test
    public void aKeyTheServerLacksComesFromTheResourcesAndAnUnknownKeyIsEmpty() throws Exception {
        launch();
        JSONObject english = m_Server.object("strings").getJSONObject("en_US");
        LocalizationManager strings = LocalizationManager.getInstance();

        // the server has it: its text, even where the resources have one too
        assertEquals(english.getString(LocalizationManager.NAVIGATION_HELP_SERVICES), strings.getLocalizedString(LocalizationManager.NAVIGATION_HELP_SERVICES));
        assertEquals(english.getString(LocalizationManager.OK), strings.getLocalizedString(LocalizationManager.OK));
        // the server lacks it: the resource of the key's name with '-' as '_' and '&' as "Amp"
        assertTrue(!english.has(LocalizationManager.ONLINE_TITLE));
        assertEquals(m_Controller.get().getString(R.string.online_title), strings.getLocalizedString(LocalizationManager.ONLINE_TITLE));
        // neither has it
        assertEquals("", strings.getLocalizedString("no-such-string"));
    }

    @Test
    public void aUserSyncEndingWhileTheCountryIsAskedLeavesTheCountryToItsReply() throws Exception {
        launch();
        LocalizationManager strings = LocalizationManager.getInstance();
        assertTrue(StartHarness.waitFor(() -> "US".equals(strings.getGeolocate()), 5_000));
        // the country asked again; a user sync ends before the reply is delivered
        Field drainLock = Class.forName("com.evtetec.RunLoop").getDeclaredField("sDrainLock");
        drainLock.setAccessible(true);
        synchronized (drainLock.get(null)) {
            strings.syncGeolocate();
            new UserControllerListenerImpl().OnSyncUserFromServer(null, RefManager.getInstance().getUserController().GetCurrentUser());
            assertEquals("US", strings.getGeolocate());
        }
        // the mail to support says where the user is
        assertTrue(ProfileManager.getInstance().getDefaultBodyMail().contains("Location: US"));
    }

    private void launch() throws Exception {
        m_Controller = StartHarness.launch();
        StartHarness.started(m_Controller, 300);
    }

    private String menuTitle(int i_Id) {
        Menu menu = StartHarness.menu(m_Controller.get());
        return menu == null ? null : String.valueOf(menu.findItem(i_Id).getTitle());
    }

    private java.util.List<String> titles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (StartHarness.HomeModule module : StartHarness.homeModules(m_Controller.get())) titles.add(module.title);
        return titles;
    }

    /** System.exit(status) in the app: thrown instead of ending the test's process. */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int i_Status) {
            super("System.exit(" + i_Status + ")");
            status = i_Status;
        }
    }

    private static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission i_Permission) {
        }

        @Override
        public void checkPermission(Permission i_Permission, Object i_Context) {
        }

        @Override
        public void checkExit(int i_Status) {
            throw new ExitCalled(i_Status);
        }
    }
}
