/*
 * Checks how the app controller starts up against a local backend server, using create,
 * initialize, await and the shared fields of UserControllersTestBase. The first test follows one
 * device through three launches: a fresh install, a relaunch on the stored data, and a reinstall
 * with a new files folder but the same idfv. The second test breaks the service URL and then puts
 * the server into maintenance, to see which callback carries the error at each stage and what
 * local state is left.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

import stubs.backend.BackendServer;

/** Start-up: the provisional guest, its registration at InitializeApplication, and the failure policy. */
public class AppControllerTest extends UserControllersTestBase {

    @Test
    public void firstLaunchGivesARegisteredGuestWithOneHeadOfHouseholdWhichLaterLaunchesFindAgain() throws Exception {
        // Set before create, so the new app uses this idfv, and the bundle found in the cache
        // after initialization is reward-guest.
        idfv = "idfv-first-launch";
        guestBundle = "reward-guest";
        AppControllerImpl app = create("DSC/Android/2.2.1");
        UserController users = app.GetUserController();
        // Before InitializeApplication a guest user already exists locally but has no profiles.
        User guest = users.GetCurrentUser();
        assertNotNull(guest);
        assertTrue(users.GetUserProfiles().isEmpty());
        assertEquals("en_US", app.GetLocalizationController().GetLocaleWithCurrentCode().getCode());

        // Initialization keeps the guest's user id and registers it on the server; it then has
        // exactly one profile, the current head of household, at rank-1 with rank-2 next and 3
        // credits.
        initialize(app);
        assertEquals(guest.getUserId(), users.GetCurrentUser().getUserId());
        assertTrue(server.object("users").has(guest.getUserId()));
        ArrayList<UserProfile> profiles = users.GetUserProfiles();
        assertEquals(1, profiles.size());
        UserProfile main = profiles.get(0);
        assertTrue(main.getHoh());
        assertEquals(main.getProfileId(), users.GetCurrentUserProfile().getProfileId());
        assertEquals("rank-1", users.GetProfileRank(main.getRankId()).getId());
        assertEquals("rank-2", users.GetNextProfileRank(main.getRankId()).getId());
        assertEquals(3, main.getCredits());
        // The welcome bundle can be taken from the cache only once; the second call returns null.
        RewardItemBundle welcome = app.GetRewardController().GetRewardItemBundleInCache();
        assertEquals("reward-guest", welcome.getItemBundleId());
        assertNull(app.GetRewardController().GetRewardItemBundleInCache());
        LocalizationLocale locale = app.GetLocalizationController().GetCurrentLocale();
        assertEquals("locale-en", locale.getId());
        assertEquals("Search", app.GetLocalizationController().GetLocalizationResources(locale).get("navigation-search"));

        // the next launch starts with the stored user and its readers, and the server keeps one user for it
        int registered = server.object("users").length();
        // Core.reset drops the in-memory state but keeps the files folder, so create reloads the
        // stored user and its one profile before initialize runs.
        Core.reset();
        app = create("DSC/Android/2.2.1");
        assertEquals(guest.getUserId(), app.GetUserController().GetCurrentUser().getUserId());
        assertEquals(1, app.GetUserController().GetUserProfiles().size());
        initialize(app);
        assertEquals(registered, server.object("users").length());

        // a new install on the same device finds the user again by its IDFV
        Core.reset();
        // A new files folder holds nothing stored, so create makes a different guest; initialize
        // then finds the first user and its main profile again through the same idfv.
        files = tmp.newFolder("reinstalled", "files");
        app = create("DSC/Android/2.2.1");
        assertFalse(guest.getUserId().equals(app.GetUserController().GetCurrentUser().getUserId()));
        initialize(app);
        assertEquals(guest.getUserId(), app.GetUserController().GetCurrentUser().getUserId());
        assertEquals(main.getProfileId(), app.GetUserController().GetMainUserProfile().getProfileId());
    }

    @Test
    public void serverFailureReportsTheHttpErrorUntilAUserWithReadersIsStoredThenTheAppGoesOnWithIt() throws Exception {
        AppControllerImpl app = create("DSC/Android/2.2.1");
        // Nothing listens on port 1, so initialization reports an HTTP SERVERNOTFOUND error while
        // the local guest remains.
        ServerStatusController.setUrlService("http://127.0.0.1:1/rest/");
        app.InitializeApplication();
        Error refused = (Error) await("OnInitializeApplication")[1];
        assertEquals(ErrorType.HTTP, refused.getErrorType());
        assertEquals(ErrorCode.SERVERNOTFOUND, refused.getErrorCode());
        assertNotNull(app.GetUserController().GetCurrentUser());

        ServerStatusController.setUrlService(BackendServer.restUrl());
        // Maintenance gives SERVICEUNAVAILABLE, and still no profiles are stored.
        server.setMaintenance(true);
        app.InitializeApplication();
        assertEquals(ErrorCode.SERVICEUNAVAILABLE, ((Error) await("OnInitializeApplication")[1]).getErrorCode());
        assertTrue(app.GetUserController().GetUserProfiles().isEmpty());

        server.setMaintenance(false);
        // After one successful initialization has stored a user with a profile, a later failure
        // shows up in OnSyncBookWithServer instead, and the stored profile stays.
        initialize(app);
        server.setMaintenance(true);
        app.InitializeApplication();
        assertEquals(ErrorCode.SERVICEUNAVAILABLE, ((Error) await("OnSyncBookWithServer")[1]).getErrorCode());
        assertEquals(1, app.GetUserController().GetUserProfiles().size());
        // One more Update, to check that no late OnInitializeApplication arrives.
        loop.Update();
        for (Object[] event : events) assertFalse(event[0].equals("OnInitializeApplication"));
    }
}
