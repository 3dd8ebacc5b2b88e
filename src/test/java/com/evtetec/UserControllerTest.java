/*
 * Tests UserController's reader profiles, credit transfers, sign-in and merge against the backend.
 * Each test builds an app through create, runs the first-launch initialize, then calls the
 * controller and waits for the callback through await. Local state is checked together with the
 * server's profile list, which serverProfiles looks up by the current Core user id.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import java.util.HashMap;

/** Readers, credits and sign-in against the backend stand-in, after a first launch. */
public class UserControllerTest extends UserControllersTestBase {

    @Test
    public void readersAreCreatedUpdatedAndRemovedOnTheServerAndHere() throws Exception {
        AppControllerImpl app = create("DSC/Android/2.2.1");
        initialize(app);
        UserController users = app.GetUserController();
        // The main reader, created on first launch.
        UserProfile main = users.GetMainUserProfile();

        users.CreateUserProfile("Zoe", 2, "05/01/2012", "en", "fox");
        Object[] created = await("OnCreateUserProfile");
        assertNull(created[1]);
        UserProfile zoe = (UserProfile) created[2];
        // A new reader is never the main one and starts at rank-1; it is added both locally and on
        // the server.
        assertFalse(zoe.getHoh());
        assertEquals("rank-1", zoe.getRankId());
        assertEquals(2, users.GetUserProfiles().size());
        assertEquals(2, serverProfiles().length());

        users.SelectUserProfile(zoe.getProfileId());
        assertEquals("Zoe", users.GetCurrentUserProfile().getFirstName());
        // The 99 credits passed here are not applied: as the asserts below show, the reader's
        // credits stay at 0.
        users.UpdateUserProfile(new UserProfile(zoe.getProfileId(), zoe.getUserId(), "owl", zoe.getRankId(), "Zoé", 2, "en", 0, 0, 99, false,
                "05/01/2012"));
        assertNull(await("OnUpdateUserProfile")[1]);
        UserProfile updated = users.GetCurrentUserProfile();
        assertEquals("Zoé", updated.getFirstName());
        assertEquals("owl", updated.getAvatarId());
        assertEquals(0, updated.getCredits());
        // Index 1 is the new reader because the main one stays at index 0.
        assertEquals("Zoé", serverProfiles().getJSONObject(1).getString("firstName"));

        users.RemoveUserProfile(main);
        // Removing the main reader is refused with an APPLICATION error.
        assertEquals(ErrorType.APPLICATION, ((Error) await("OnRemoveUserProfile")[1]).getErrorType());
        users.RemoveUserProfile(updated);
        Object[] removed = await("OnRemoveUserProfile");
        assertNull(removed[1]);
        // The callback returns the id of the removed reader, and the current reader falls back to
        // the main one.
        assertEquals(zoe.getProfileId(), removed[2]);
        assertEquals(1, users.GetUserProfiles().size());
        assertEquals(1, serverProfiles().length());
        assertEquals(main.getProfileId(), users.GetCurrentUserProfile().getProfileId());
    }

    @Test
    public void creditsMoveBetweenTheMainReaderAndAnotherAtOnceAndGoBackWhenTheServerRefuses() throws Exception {
        // Set before create; the numbers below show the main reader then starts with 3 credits,
        // since giving away 2 leaves 1.
        guestBundle = "reward-guest";
        AppControllerImpl app = create("DSC/Android/2.2.1");
        initialize(app);
        UserController users = app.GetUserController();
        users.CreateUserProfile("Zoe", 0, "", "en", "fox");
        String zoe = ((UserProfile) await("OnCreateUserProfile")[2]).getProfileId();

        // The transfer is applied locally before the callback arrives: main 3 to 1, new reader 0
        // to 2; the server agrees afterwards, and the total stays 3.
        users.UpdateUserCredits(transfer(zoe, 2));
        assertEquals(1, users.GetMainUserProfile().getCredits());
        assertEquals(2, users.GetUserProfile(zoe).getCredits());
        assertNull(await("OnUpdateUserCredits")[1]);
        assertEquals(1, serverProfiles().getJSONObject(0).getInt("credits"));
        assertEquals(2, serverProfiles().getJSONObject(1).getInt("credits"));
        assertEquals(3, users.GetUserCreditsTotal());

        users.UpdateUserCredits(transfer(zoe, 2));
        // The main reader holds only 1 credit, so a second transfer of 2 is refused and nothing
        // moves.
        assertEquals("NOT_ENOUGH_CREDITS", ((Error) await("OnUpdateUserCredits")[1]).getErrorDescription());
        assertEquals(1, users.GetMainUserProfile().getCredits());

        // Setting the server's main balance to 0 makes the server refuse; the local change shows
        // first (3 credits) and is undone after the refusal, back to 1 and 2.
        serverProfiles().getJSONObject(0).put("credits", 0);
        users.UpdateUserCredits(transfer(zoe, 1));
        assertEquals(3, users.GetUserProfile(zoe).getCredits());
        assertEquals(ErrorType.APPLICATION, ((Error) await("OnUpdateUserCredits")[1]).getErrorType());
        assertEquals(1, users.GetMainUserProfile().getCredits());
        assertEquals(2, users.GetUserProfile(zoe).getCredits());
    }

    @Test
    public void signInAttachesTheAccountToTheGuestOrAsksToMergeWithTheUserThatHoldsIt() throws Exception {
        AppControllerImpl app = create("DSC/Android/2.2.1");
        initialize(app);
        UserController users = app.GetUserController();
        String guestId = users.GetCurrentUser().getUserId();

        users.SynchronizeUser(guestId, "0A1B2C3D-1111-2222-3333-444455556666", "sam@example.com", "Sam", "Lee", "reward-register");
        // Index 3 stays null and index 5 is false: the account is new, so it is attached to the
        // guest and no merge is needed.
        Object[] attached = await("OnSynchronizeUser");
        assertNull(attached[1]);
        assertNull(attached[3]);
        assertEquals("reward-register", attached[4]);
        assertEquals(false, attached[5]);
        // A separate login event reports true at index 1.
        assertEquals(true, await("LogDisneyLoginCompleted")[1]);
        assertEquals("0A1B2C3D-1111-2222-3333-444455556666", users.GetCurrentUser().getDisneyId());
        assertEquals(guestId, users.GetCurrentUser().getUserId());
        // The guest's server library now holds this book, and the synced main profile holds 5
        // credits.
        assertEquals("bk-lost-star", server.object("library").getJSONArray(guestId).getJSONObject(0).getString("bookId"));
        users.SyncUserProfilesFromServer();
        assertNull(await("OnSyncUserProfilesFromServer")[1]);
        assertEquals(5, users.GetMainUserProfile().getCredits());

        // Logout clears the profiles, and initialize creates a new guest.
        assertTrue(users.Logout());
        assertTrue(users.GetUserProfiles().isEmpty());
        initialize(app);
        String newGuestId = users.GetCurrentUser().getUserId();
        // This account id already belongs to user-rivera on the server, so a merge is asked for
        // instead of attaching.
        users.SynchronizeUser(newGuestId, "7D1B4C2E-0F3A-4B8C-9E21-5A6F7C8D9E01", "alex.rivera@example.com", "Alex", "Rivera", "reward-register");
        Object[] merge = await("OnSynchronizeUser");
        assertEquals(true, merge[5]);
        // Index 2 is the user that holds the account and index 3 is the guest; the guest stays
        // current until MergeUser runs.
        assertEquals("user-rivera", ((User) merge[2]).getUserId());
        assertEquals(newGuestId, ((User) merge[3]).getUserId());
        assertEquals(newGuestId, users.GetCurrentUser().getUserId());

        // Merging by that user's account id makes user-rivera current, with both of its profiles
        // loaded.
        users.MergeUser(((User) merge[2]).getDisneyId());
        Object[] merged = await("OnMergeUser");
        assertNull(merged[1]);
        assertEquals("user-rivera", users.GetCurrentUser().getUserId());
        assertEquals(2, users.GetUserProfiles().size());
        assertEquals("Alex", users.GetCurrentUserProfile().getFirstName());
    }

    private JSONArray serverProfiles() throws Exception {
        // Looked up by the current Core user id, so the result follows a merge or a new guest.
        return server.object("profiles").getJSONArray(Core.userId());
    }

    private static HashMap<String, Integer> transfer(String profileId, int delta) {
        // A map with one entry, from a profile id to the credits to move to it.
        HashMap<String, Integer> transfer = new HashMap<>();
        transfer.put(profileId, delta);
        return transfer;
    }
}
