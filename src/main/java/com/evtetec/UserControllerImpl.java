package com.evtetec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * UserController in Java. Store sections: "user" (the current User, Json.of(User), with
 * "provisional": true while it is only the local guest of createAppController), "profiles" (its profiles, head of
 * household first), "currentProfileId" (the selected profile) and "ranks" (by starRequired).
 * Credits and stars are per profile; credits move between the head of household and the other profiles.
 */
final class UserControllerImpl extends UserController {
    /** Sections that belong to the current user: they go when another user becomes current. */
    static final String[] USER_SECTIONS = {"profiles", "currentProfileId", RewardControllerImpl.PENDING, "library", "bookProfiles",
            "achievements", "statistics"};
    /** Sections keyed by profileId: a removed profile's entry goes with it. */
    private static final String[] PROFILE_SECTIONS = {"bookProfiles", "achievements", "statistics"};

    final RunLoop.Listeners<UserControllerListener> mListeners = new RunLoop.Listeners<>();
    /** Credit transfers applied locally and not yet answered by the server, sent one at a time in order. */
    private final ArrayDeque<JSONArray> mTransfers = new ArrayDeque<>();
    /**
     * Held for a whole send, so batches reach the server one at a time, in the order they were
     * queued.
     */
    private final Object mCreditsLock = new Object();

    /**
     * A network step that may fail with Http.Failure; Callback turns its result or error into one
     * listener call.
     */
    private interface Step<T> {
        T run() throws Http.Failure;
    }

    private interface Callback<T> {
        void call(UserControllerListener listener, Error error, T result);
    }

    /** createAppController: the provisional local guest when the store holds no user. */
    void ensureUser() {
        Store store = Core.store();
        synchronized (store) {
            // Anything that is not a JSON object counts as no user.
            if (!(store.get("user") instanceof JSONObject)) store.put("user", localGuest());
        }
    }

    private static JSONObject localGuest() {
        // A random id with empty fields and zero counts; it exists only locally until initSync
        // registers it or finds a user for this device.
        JSONObject user = Json.of(new User(UUID.randomUUID().toString(), "", "", "", "", "", "", "", 0, 0, false, false, false,
                new ArrayList<>(), false, false, false, false, false));
        put(user, "provisional", true);
        return user;
    }

    /**
     * InitializeApplication's step on a worker: ensure the user (register the provisional guest or find it again, pending welcome bundle), its profiles and the ranks.
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
        String userId = Core.userId();
        JSONObject user = null;
        // Only a registered user is looked up by id; a provisional guest goes straight to the idfv
        // lookup.
        if (!isProvisional()) user = find("users/" + Http.enc(userId));
        // A null idfv becomes "", which skips the idfv lookup.
        String idfv = text(Core.nativeAccess().GetIDFV());
        if (user == null && !idfv.isEmpty()) user = find("users?idfv=" + Http.enc(idfv));
        JSONObject bundle = null;
        // Neither lookup found a user, so this userId is registered as new. The welcome bundle is
        // fetched only when a bundle id is set.
        if (user == null) {
            String bundleId = text(Core.nativeAccess().GetFuseParameter("v2.0-reward-guest"));
            user = object(Http.send("POST", "users", Json.obj("userId", userId, "idfv", idfv, "itemBundleId", bundleId)));
            // Fetched before anything is stored, so a failure here throws before adopt changes the
            // store.
            if (!bundleId.isEmpty()) bundle = Http.getObject("rewardbundles/" + Http.enc(bundleId));
        }
        adopt(user);
        // Stored after adopt, because adopting a different user removes the PENDING section with
        // the other user sections.
        if (bundle != null) {
            Store store = Core.store();
            synchronized (store) {
                store.put(RewardControllerImpl.PENDING, bundle);
            }
        }
        // These run after adopt, so userPath() names the adopted user.
        syncProfiles();
        syncRanks();
    }

    /** A registered user with at least one profile: init may go on with it when the server fails. */
    boolean hasUsableCache() {
        return !isProvisional() && !GetUserProfiles().isEmpty();
    }

    private static boolean isProvisional() {
        Store store = Core.store();
        synchronized (store) {
            Object user = store.get("user");
            // No stored user also counts as provisional.
            return !(user instanceof JSONObject) || ((JSONObject) user).optBoolean("provisional");
        }
    }

    /** The user at path, or null when the server does not know it. */
    private static JSONObject find(String path) throws Http.Failure {
        try {
            return Http.getObject(path);
        } catch (Http.Failure f) {
            // Only an application NOTFOUND means an unknown user; any other failure, such as a
            // network or server error, is thrown on.
            if (f.error.getErrorType() == ErrorType.APPLICATION && f.error.getErrorCode() == ErrorCode.NOTFOUND) return null;
            throw f;
        }
    }

    /** Makes the server's user current; when it is another user than the stored one, the user-scoped data goes. */
    private static void adopt(JSONObject user) {
        Store store = Core.store();
        synchronized (store) {
            // Compared with the stored user before it is replaced. The same user keeps its
            // profiles, library and pending bundle.
            if (!Json.str(user, "userId").equals(Core.userId())) for (String section : USER_SECTIONS) store.remove(section);
            store.put("user", user);
        }
    }

    /** Makes the user current (adopt) and fetches its profiles; the user. */
    private static User adoptWithProfiles(JSONObject user) throws Http.Failure {
        adopt(user);
        syncProfiles();
        return Json.user(user);
    }

    /** The current user's profiles from the server, head of household first; a selection whose profile is gone is dropped. */
    private static ArrayList<UserProfile> syncProfiles() throws Http.Failure {
        // Captured before the request. If another user becomes current meanwhile, the answer
        // belongs to the old one and is not stored.
        String userId = Core.userId();
        ArrayList<UserProfile> profiles = Json.list(Http.getArray(userPath() + "/profiles"), Json::userProfile);
        // Descending by hoh, so the head of household comes first. List.sort is stable, so the
        // other profiles keep the server's order.
        profiles.sort((a, b) -> Boolean.compare(b.getHoh(), a.getHoh()));
        Store store = Core.store();
        synchronized (store) {
            if (userId.equals(Core.userId())) {
                store.put("profiles", Json.array(profiles, Json::of));
                String selected = store.string("currentProfileId");
                boolean kept = false;
                for (UserProfile profile : profiles) kept |= profile.getProfileId().equals(selected);
                // A selection that is not among the new profiles is dropped; GetCurrentUserProfile
                // then falls back to the head of household.
                if (!kept) store.remove("currentProfileId");
            }
        }
        return profiles;
    }

    private static ArrayList<ProfileRank> syncRanks() throws Http.Failure {
        ArrayList<ProfileRank> ranks = Json.list(Http.getArray("ranks"), Json::rank);
        // Ascending by starRequired; GetProfileRankForStars and GetNextProfileRank depend on this
        // stored order.
        ranks.sort((a, b) -> Integer.compare(a.getStarRequired(), b.getStarRequired()));
        Store store = Core.store();
        synchronized (store) {
            store.put("ranks", Json.array(ranks, Json::of));
        }
        return ranks;
    }

    /** Runs step on a worker, then posts its result or its error to every listener. */
    private <T> void request(Step<T> step, Callback<T> callback) {
        Core.work(() -> {
            T result = null;
            Error error = null;
            try {
                result = step.run();
            } catch (Http.Failure f) {
                error = f.error;
            }
            T r = result;
            Error e = error;
            mListeners.post(l -> callback.call(l, e, r));
        });
    }

    @Override
    public void AddUserControllerListener(UserControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncUserFromServer() {
        request(() -> {
            JSONObject user = Http.getObject(userPath());
            adopt(user);
            return Json.user(user);
        }, (l, e, user) -> l.OnSyncUserFromServer(e, user));
    }

    @Override
    public User GetCurrentUser() {
        Store store = Core.store();
        synchronized (store) {
            Object user = store.get("user");
            return user instanceof JSONObject ? Json.user((JSONObject) user) : null;
        }
    }

    @Override
    public void CreateGuestUser(String itemBundleId) {
        // The listener gets the itemBundleId it asked with, whether or not the call succeeded.
        request(() -> adoptWithProfiles(object(Http.send("POST", "users", Json.obj("idfv", text(Core.nativeAccess().GetIDFV()), "itemBundleId", itemBundleId)))),
                (l, e, user) -> l.OnCreateGuestUser(e, user, itemBundleId));
    }

    /**
     * After a sign-in: the server attaches the account to this user, or names the other user that already holds it
     * (mergeRequired; the current user stays). The callback carries the itemBundleId and mergeRequired.
     */
    @Override
    public void SynchronizeUser(String userId, String swid, String email, String firstname, String lastname, String itemBundleId) {
        Core.work(() -> {
            Error error = null;
            User user = null;
            User merged = null;
            boolean mergeRequired = false;
            try {
                JSONObject answer = object(Http.send("POST", "users/" + Http.enc(userId) + "/synchronize", Json.obj("swid", swid,
                        "email", email, "firstName", firstname, "lastName", lastname, "itemBundleId", itemBundleId)));
                JSONObject account = object(answer.opt("user"));
                mergeRequired = answer.optBoolean("mergeRequired");
                // With mergeRequired the account belongs to another user: it goes to the listener
                // but does not become current.
                if (!mergeRequired) adopt(account);
                user = Json.user(account);
                JSONObject guest = answer.optJSONObject("mergedUser");
                merged = guest == null ? null : Json.user(guest);
            } catch (Http.Failure f) {
                error = f.error;
            }
            // Reported for success and failure alike, before the listener callback is queued.
            Core.nativeAccess().LogDisneyLoginCompleted(error == null);
            Error e = error;
            User u = user;
            User m = merged;
            boolean required = mergeRequired;
            mListeners.post(l -> l.OnSynchronizeUser(e, u, m, itemBundleId, required));
        });
    }

    @Override
    public void Login(String userId) {
        request(() -> adoptWithProfiles(Http.getObject("users/" + Http.enc(userId))), (l, e, user) -> l.OnLogin(e, user));
    }

    /** The current user makes way for a new provisional guest; true when the user that left was signed in. */
    @Override
    public boolean Logout() {
        Store store = Core.store();
        synchronized (store) {
            // Read before "user" is replaced, to report whether the user that left was signed in.
            User user = GetCurrentUser();
            // Done under one lock, so no reader sees the new guest with the old user's profiles.
            for (String section : USER_SECTIONS) store.remove(section);
            store.put("user", localGuest());
            return user != null && !user.getDisneyId().isEmpty();
        }
    }

    /** The signed-in account (swid) takes over the current guest's readers; it becomes current with its profiles. */
    @Override
    public void MergeUser(String swid) {
        request(() -> adoptWithProfiles(object(Http.send("POST", userPath() + "/merge", Json.obj("swid", swid)))), (l, e, user) -> l.OnMergeUser(e, user));
    }

    @Override
    public void LoginFromIDFV(String idfv) {
        request(() -> adoptWithProfiles(Http.getObject("users?idfv=" + Http.enc(idfv))), (l, e, user) -> l.OnLoginFromIDFV(e, user));
    }

    @Override
    public void SyncUserProfilesFromServer() {
        // A failed sync still hands the listeners an empty list, never null.
        request(UserControllerImpl::syncProfiles, (l, e, profiles) -> l.OnSyncUserProfilesFromServer(e, profiles == null ? new ArrayList<>() : profiles));
    }

    /** The selected profile, else the head of household, else null (no profiles yet). */
    @Override
    public UserProfile GetCurrentUserProfile() {
        Store store = Core.store();
        synchronized (store) {
            String selected = store.string("currentProfileId");
            UserProfile main = null;
            // One pass: the selected profile wins wherever it appears, and the first head of
            // household is kept as the fallback.
            for (UserProfile profile : GetUserProfiles()) {
                if (profile.getProfileId().equals(selected)) return profile;
                if (main == null && profile.getHoh()) main = profile;
            }
            return main;
        }
    }

    @Override
    public UserProfile GetMainUserProfile() {
        for (UserProfile profile : GetUserProfiles()) if (profile.getHoh()) return profile;
        return null;
    }

    @Override
    public ArrayList<UserProfile> GetUserProfiles() {
        Store store = Core.store();
        synchronized (store) {
            return Json.list((JSONArray) store.get("profiles"), Json::userProfile);
        }
    }

    @Override
    public UserProfile GetUserProfile(String profileId) {
        for (UserProfile profile : GetUserProfiles()) if (profile.getProfileId().equals(profileId)) return profile;
        return null;
    }

    @Override
    public void SelectUserProfile(String userProfileId) {
        Store store = Core.store();
        synchronized (store) {
            // Unknown ids are ignored, so a stored selection names a profile that existed when it
            // was set.
            if (GetUserProfile(userProfileId) != null) store.put("currentProfileId", userProfileId);
        }
    }

    @Override
    public void CreateUserProfile(String firstName, int gender, String dateOfBirth, String preferedLanguage, String avatarId) {
        request(() -> {
            // Same guard as syncProfiles: a profile created for a user who is no longer current is
            // not stored.
            String userId = Core.userId();
            JSONObject created = object(Http.send("POST", userPath() + "/profiles", Json.obj("firstName", firstName, "gender", gender,
                    "dob", dateOfBirth, "preferedLanguage", preferedLanguage, "avatarId", avatarId)));
            Store store = Core.store();
            synchronized (store) {
                if (userId.equals(Core.userId())) {
                    // Appended to the live array in place, hence the explicit changed().
                    store.array("profiles").put(created);
                    store.changed();
                }
            }
            return Json.userProfile(created);
        }, (l, e, profile) -> l.OnCreateUserProfile(e, profile));
    }

    @Override
    public void UpdateUserProfile(UserProfile userProfile) {
        request(() -> {
            UserProfile updated = Json.userProfile(object(Http.send("PUT", userPath() + "/profiles/" + Http.enc(userProfile.getProfileId()),
                    Json.of(userProfile))));
            applyProfile(updated);
            return updated;
        }, (l, e, profile) -> l.OnUpdateUserProfile(e, profile));
    }

    /** The server refuses the head of household; a removed profile takes its reading state, achievements and statistics along. */
    @Override
    public void RemoveUserProfile(UserProfile userProfile) {
        String profileId = userProfile.getProfileId();
        request(() -> {
            Http.send("DELETE", userPath() + "/profiles/" + Http.enc(profileId), null);
            Store store = Core.store();
            synchronized (store) {
                JSONArray profiles = store.array("profiles");
                // Runs backwards, so a removal never shifts entries still to be checked; every
                // entry with the id goes.
                for (int i = profiles.length() - 1; i >= 0; i--) {
                    if (Json.str(profiles.optJSONObject(i), "profileId").equals(profileId)) profiles.remove(i);
                }
                if (store.string("currentProfileId").equals(profileId)) store.remove("currentProfileId");
                for (String section : PROFILE_SECTIONS) {
                    Object entries = store.get(section);
                    // Only sections stored as objects hold per-profile entries.
                    if (entries instanceof JSONObject) ((JSONObject) entries).remove(profileId);
                }
                store.changed();
            }
            // The listener gets the requested id even when the delete failed.
            return profileId;
        }, (l, e, id) -> l.OnRemoveUserProfile(e, profileId));
    }

    @Override
    public int GetUserCreditsTotal() {
        int total = 0;
        for (UserProfile profile : GetUserProfiles()) total += profile.getCredits();
        return total;
    }

    /**
     * {profileId: delta}: each delta moves from the head of household to that profile (a negative one moves back), at
     * once here, then on the server, whose profiles then stand; refused (nothing moves) when a balance would go below 0,
     * undone when the server refuses.
     */
    @Override
    public void UpdateUserCredits(HashMap<String, Integer> updatedStuff) {
        // A HashMap gives no order, which does not matter: move sums every delta before it checks
        // any balance.
        JSONArray transfers = new JSONArray();
        for (Map.Entry<String, Integer> entry : updatedStuff.entrySet()) {
            transfers.put(Json.obj("profileId", entry.getKey(), "delta", entry.getValue()));
        }
        // Applied locally first, so the new balances show before the server answers. A refusal
        // still reaches the listeners through the run loop, never synchronously.
        if (!move(transfers, 1)) {
            Error error = new Error(ErrorType.APPLICATION, ErrorCode.INTERNALAPPLICATIONERROR, "NOT_ENOUGH_CREDITS");
            mListeners.post(l -> l.OnUpdateUserCredits(error));
            return;
        }
        synchronized (mTransfers) {
            mTransfers.add(transfers);
        }
        // Each queued batch gets one worker run, and each run sends the oldest batch.
        Core.work(this::sendCredits);
    }

    /** Applies sign * each transfer to the stored profiles; false, changing nothing, when a profile is unknown or a balance would go below 0. */
    private static boolean move(JSONArray transfers, int sign) {
        Store store = Core.store();
        synchronized (store) {
            JSONArray profiles = (JSONArray) store.get("profiles");
            if (profiles == null) return false;
            HashMap<String, Integer> credits = new HashMap<>();
            String main = null;
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                credits.put(Json.str(profile, "profileId"), profile.optInt("credits"));
                // The first head of household in stored order gives or receives every delta.
                if (main == null && profile.optBoolean("hoh")) main = Json.str(profile, "profileId");
            }
            for (int i = 0; i < transfers.length(); i++) {
                JSONObject transfer = transfers.optJSONObject(i);
                String profileId = Json.str(transfer, "profileId");
                int delta = sign * transfer.optInt("delta");
                // An unknown profile refuses the whole batch before any stored profile is touched.
                if (main == null || !credits.containsKey(profileId)) return false;
                // Example: head 10, child 2, {child: 3} gives child 5 and head 7. With {child: -3}
                // the child would reach -1, so the batch is refused.
                credits.put(profileId, credits.get(profileId) + delta);
                credits.put(main, credits.get(main) - delta);
            }
            // Balances are checked only after all deltas are summed, so the order of transfers
            // within a batch never matters; any final balance below 0 refuses the batch.
            for (int value : credits.values()) if (value < 0) return false;
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                // Every profile's balance is written back; a transfer that names the head of
                // household itself nets to 0.
                put(profile, "credits", credits.get(Json.str(profile, "profileId")));
            }
            store.changed();
            return true;
        }
    }

    private void sendCredits() {
        synchronized (mCreditsLock) {
            JSONArray transfers;
            synchronized (mTransfers) {
                transfers = mTransfers.poll();
            }
            if (transfers == null) return;
            Error error = null;
            try {
                Object answer = Http.send("POST", userPath() + "/credits", Json.obj("transfers", transfers));
                // A non-array answer counts as a failure, so the local move is undone.
                if (!(answer instanceof JSONArray)) throw new Http.Failure(new Error(ErrorType.APPLICATION, ErrorCode.JSONPARSEERROR, "profiles expected"));
                synchronized (mTransfers) {
                    // a later transfer is applied here but not yet there: the server's balances would undo it for a while
                    if (mTransfers.isEmpty()) for (UserProfile profile : Json.list((JSONArray) answer, Json::userProfile)) applyProfile(profile);
                }
            } catch (Http.Failure f) {
                error = f.error;
                // Undoes this batch with its deltas negated; move's own checks still apply to the
                // undo.
                move(transfers, -1);
            }
            Error result = error;
            mListeners.post(l -> l.OnUpdateUserCredits(result));
        }
    }

    @Override
    public void OnboardingComplete() {
        // Status values used: 0 for reset, 1 for skip, 2 for complete.
        onboarding(2, (l, e, r) -> l.OnOnboardingComplete(e));
    }

    @Override
    public void OnboardingReset() {
        onboarding(0, (l, e, r) -> l.OnOnboardingReset(e));
    }

    @Override
    public void OnboardingSkip() {
        onboarding(1, (l, e, r) -> l.OnOnboardingSkip(e));
    }

    /** The current profile's onboardingStatus, here at once, then on the server. */
    private void onboarding(int status, Callback<UserProfile> callback) {
        UserProfile current = GetCurrentUserProfile();
        if (current == null) {
            Error error = new Error(ErrorType.APPLICATION, ErrorCode.INTERNALAPPLICATIONERROR, "NO_PROFILE");
            mListeners.post(l -> callback.call(l, error, null));
            return;
        }
        // The PUT sends the whole profile with the new status, not only the status.
        JSONObject changed = Json.of(current);
        put(changed, "onboardingStatus", status);
        UserProfile profile = Json.userProfile(changed);
        // Applied before the request. The server's answer goes only to the callback, and the store
        // keeps this local change.
        applyProfile(profile);
        request(() -> Json.userProfile(object(Http.send("PUT", userPath() + "/profiles/" + Http.enc(profile.getProfileId()), changed))), callback);
    }

    @Override
    public void SyncProfileRanksFromServer() {
        request(UserControllerImpl::syncRanks, (l, e, ranks) -> l.OnSyncProfileRanksFromServer(e, ranks == null ? new ArrayList<>() : ranks));
    }

    /** The highest rank whose starRequired the stars pass (the lowest rank for fewer), null when there are no ranks. */
    @Override
    public ProfileRank GetProfileRankForStars(int stars) {
        ProfileRank reached = null;
        // With starRequired 0, 10 and 50, 10 stars give the 0 rank because the comparison is
        // strict, and 11 stars give the 10 rank. The first rank is always taken, so fewer stars
        // than any requirement still get the lowest.
        for (ProfileRank rank : GetProfileRanks()) if (reached == null || rank.getStarRequired() < stars) reached = rank;
        return reached;
    }

    /** The rank with this id, else the rank of 0 stars. */
    @Override
    public ProfileRank GetProfileRank(String rankId) {
        for (ProfileRank rank : GetProfileRanks()) if (rank.getId().equals(rankId)) return rank;
        // An unknown id falls back to the rank that 0 stars give, which is the lowest rank.
        return GetProfileRankForStars(0);
    }

    /** The rank after this one; the top rank is its own next. */
    @Override
    public ProfileRank GetNextProfileRank(String rankId) {
        ProfileRank current = GetProfileRank(rankId);
        if (current == null) return null;
        // Takes the first rank requiring more stars in the stored ascending order; ranks with
        // equal starRequired are skipped.
        for (ProfileRank rank : GetProfileRanks()) if (rank.getStarRequired() > current.getStarRequired()) return rank;
        return current;
    }

    @Override
    public ArrayList<ProfileRank> GetProfileRanks() {
        Store store = Core.store();
        synchronized (store) {
            return Json.list((JSONArray) store.get("ranks"), Json::rank);
        }
    }

    @Override
    public void PostIDFV(String idfv) {
        // A null, empty or whitespace-only idfv is not sent, and no callback is posted.
        if (text(idfv).trim().isEmpty()) return;
        request(() -> Http.send("POST", userPath() + "/idfv", Json.obj("idfv", idfv)), (l, e, r) -> l.OnPostIDFV(e));
    }

    /** Replaces the stored profile with the same profileId (BookController: stars and rank on completion, credits on purchase). */
    void applyProfile(UserProfile profile) {
        Store store = Core.store();
        synchronized (store) {
            JSONArray profiles = (JSONArray) store.get("profiles");
            // Every entry with that id is replaced. An absent section or an unknown id changes
            // nothing, and no profile is inserted.
            for (int i = 0; profiles != null && i < profiles.length(); i++) {
                if (Json.str(profiles.optJSONObject(i), "profileId").equals(profile.getProfileId())) {
                    try {
                        profiles.put(i, Json.of(profile));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                    store.changed();
                }
            }
        }
    }

    private static String userPath() {
        // Follows the current user at call time, so a path built after adopt names the adopted
        // user.
        return "users/" + Http.enc(Core.userId());
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** A JSON object answer, else a JSONPARSEERROR failure. */
    static JSONObject object(Object answer) throws Http.Failure {
        if (answer instanceof JSONObject) return (JSONObject) answer;
        throw new Http.Failure(new Error(ErrorType.APPLICATION, ErrorCode.JSONPARSEERROR, "object expected"));
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
