/*
 * Every handler is registered with the server's router in the constructor and reads or changes the
 * shared JSON state through server.object and server.array, so each change is visible to the other
 * handlers and to RewardApi and WebPages. Lookups go through user, which throws 404 UNKNOWN_USER,
 * and profiles, which checks the user first and returns a fresh, unstored empty array when the
 * user has none; this is why createProfile and merge put the array back under the userId.
 * Registration, synchronize and merge build on newProfile, owner (a linear search of users by the
 * swid), mainProfile (the first hoh profile) and RewardApi.grant. The credit transfer totals every
 * balance in an IdentityHashMap keyed by profile object, and it writes the balances back only
 * after none has gone below 0.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the backend stand-in (see BackendServer): users, their profiles, credits, IDFV, sign-in synchronize and merge, ranks.
 * State: "users" (userId to User), "profiles" (userId to [UserProfile], one of them hoh), "idfvs" (idfv to userId),
 * "ranks"; data files users.json, profiles.json, ranks.json. A new user gets a head-of-household profile (the first
 * onboarding avatar, the lowest rank) and the items of its itemBundleId (RewardApi.grant).
 */
public final class UserApi {
    private static final String[] EDITABLE = {"avatarId", "firstName", "gender", "preferedLanguage", "dob", "onboardingStatus"};

    private final BackendServer server;

    UserApi(BackendServer server) {
        this.server = server;
        server.router.add("POST", "users", this::register);
        server.router.add("GET", "users", call -> user(server.object("idfvs").optString(call.query("idfv"))));
        server.router.add("GET", "users/{userId}", call -> user(call.param("userId")));
        server.router.add("POST", "users/{userId}/synchronize", this::synchronize);
        server.router.add("POST", "users/{userId}/merge", this::merge);
        server.router.add("POST", "users/{userId}/idfv", call -> {
            user(call.param("userId"));
            server.object("idfvs").put(call.body().optString("idfv"), call.param("userId"));
            return null;
        });
        server.router.add("GET", "users/{userId}/profiles", call -> profiles(call.param("userId")));
        server.router.add("POST", "users/{userId}/profiles", this::createProfile);
        server.router.add("PUT", "users/{userId}/profiles/{profileId}", this::updateProfile);
        server.router.add("DELETE", "users/{userId}/profiles/{profileId}", this::removeProfile);
        server.router.add("POST", "users/{userId}/credits", this::credits);
        server.router.add("GET", "ranks", call -> server.array("ranks"));
    }

    private JSONObject user(String userId) throws ApiError {
        JSONObject user = server.object("users").optJSONObject(userId);
        if (user == null) throw ApiError.app(404, "NOTFOUND", "UNKNOWN_USER");
        return user;
    }

    private JSONArray profiles(String userId) throws ApiError {
        user(userId);
        JSONArray profiles = server.object("profiles").optJSONArray(userId);
        return profiles == null ? new JSONArray() : profiles;
    }

    private JSONObject profile(Call call) throws ApiError {
        JSONArray profiles = profiles(call.param("userId"));
        for (int i = 0; i < profiles.length(); i++) {
            if (call.param("profileId").equals(profiles.optJSONObject(i).optString("profileId"))) return profiles.optJSONObject(i);
        }
        throw ApiError.app(400, "BADREQUEST", "UNKNOWN_PROFILE");
    }

    static JSONObject mainProfile(JSONArray profiles) {
        for (int i = 0; profiles != null && i < profiles.length(); i++) if (profiles.optJSONObject(i).optBoolean("hoh")) return profiles.optJSONObject(i);
        return null;
    }

    /** A new profile of the user: no stars, no credits, the lowest rank. */
    private JSONObject newProfile(String userId, JSONObject fields) throws Exception {
        JSONObject profile = new JSONObject().put("profileId", UUID.randomUUID().toString()).put("userId", userId).put("avatarId", "")
                .put("rankId", "").put("firstName", "").put("gender", 0).put("preferedLanguage", "en").put("onboardingStatus", 0)
                .put("stars", 0).put("credits", 0).put("hoh", false).put("dob", "");
        for (String key : EDITABLE) if (fields.has(key) && !fields.isNull(key)) profile.put(key, fields.get(key));
        JSONArray ranks = server.array("ranks");
        JSONObject lowest = null;
        for (int i = 0; i < ranks.length(); i++) {
            if (lowest == null || ranks.optJSONObject(i).optInt("starRequired") < lowest.optInt("starRequired")) lowest = ranks.optJSONObject(i);
        }
        if (lowest != null) profile.put("rankId", lowest.optString("id"));
        return profile;
    }

    /** A guest: the proposed userId is taken (the user of that id when it exists already). */
    private Object register(Call call) throws Exception {
        JSONObject body = call.body();
        JSONObject users = server.object("users");
        String userId = body.optString("userId");
        if (userId.isEmpty()) userId = UUID.randomUUID().toString();
        else if (users.has(userId)) return users.getJSONObject(userId);
        String[] locale = call.header("Accept-Language").split("[_-]");
        JSONObject user = new JSONObject().put("userId", userId).put("disneyId", "").put("guestId", UUID.randomUUID().toString())
                .put("firstName", "").put("lastName", "").put("detectedCountry", locale.length > 1 ? locale[1].toUpperCase() : "")
                .put("email", "").put("itemBundleId", body.optString("itemBundleId")).put("registrationDate", System.currentTimeMillis())
                .put("isNewUser", true).put("redeemedProjects", new JSONArray());
        users.put(userId, user);
        if (!body.optString("idfv").isEmpty()) server.object("idfvs").put(body.optString("idfv"), userId);
        JSONArray avatars = server.array("avatars");
        String avatarId = "";
        for (int i = 0; i < avatars.length() && avatarId.isEmpty(); i++) if (avatars.optJSONObject(i).optBoolean("onboarding")) avatarId = avatars.optJSONObject(i).optString("id");
        server.object("profiles").put(userId, new JSONArray().put(newProfile(userId, new JSONObject().put("avatarId", avatarId)).put("hoh", true)));
        RewardApi.grant(server, userId, body.optString("itemBundleId"));
        return user;
    }

    /**
     * A signed-in account (swid) for this user: when another user holds it, that user comes back with this one as
     * mergedUser and mergeRequired; else this user takes it (and the first time the items of itemBundleId).
     */
    private Object synchronize(Call call) throws Exception {
        JSONObject user = user(call.param("userId"));
        JSONObject body = call.body();
        String swid = body.optString("swid");
        JSONObject owner = owner(swid);
        if (owner != null && owner != user) {
            return new JSONObject().put("user", owner).put("mergedUser", user).put("mergeRequired", true);
        }
        if (owner == null) {
            user.put("disneyId", swid).put("email", body.optString("email")).put("firstName", body.optString("firstName"))
                    .put("lastName", body.optString("lastName")).put("itemBundleId", body.optString("itemBundleId"));
            RewardApi.grant(server, user.getString("userId"), body.optString("itemBundleId"));
        }
        return new JSONObject().put("user", user).put("mergedUser", JSONObject.NULL).put("mergeRequired", false);
    }

    private JSONObject owner(String swid) {
        JSONObject users = server.object("users");
        for (Iterator<String> ids = users.keys(); ids.hasNext() && !swid.isEmpty(); ) {
            JSONObject user = users.optJSONObject(ids.next());
            if (swid.equals(user.optString("disneyId"))) return user;
        }
        return null;
    }

    /** The account of swid takes this user's readers (the head of household's credits go to its own), its books and becomes the one answered. */
    private Object merge(Call call) throws Exception {
        String guestId = call.param("userId");
        JSONObject guest = user(guestId);
        JSONObject account = owner(call.body().optString("swid"));
        if (account == null || account == guest) throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "NO_ACCOUNT_TO_MERGE");
        String accountId = account.getString("userId");
        JSONArray guestProfiles = profiles(guestId);
        JSONArray profiles = profiles(accountId);
        server.object("profiles").put(accountId, profiles);
        JSONObject main = mainProfile(profiles);
        for (int i = 0; i < guestProfiles.length(); i++) {
            JSONObject profile = guestProfiles.getJSONObject(i);
            if (profile.optBoolean("hoh")) main.put("credits", main.optInt("credits") + profile.optInt("credits"));
            else profiles.put(profile.put("userId", accountId));
        }
        server.object("profiles").put(guestId, new JSONArray());
        JSONObject library = server.object("library");
        JSONArray books = library.optJSONArray(accountId);
        if (books == null) library.put(accountId, books = new JSONArray());
        JSONArray guestBooks = library.optJSONArray(guestId);
        for (int i = 0; guestBooks != null && i < guestBooks.length(); i++) {
            String bookId = guestBooks.getJSONObject(i).optString("bookId");
            boolean owned = false;
            for (int j = 0; j < books.length(); j++) owned |= bookId.equals(books.getJSONObject(j).optString("bookId"));
            if (!owned) books.put(guestBooks.getJSONObject(i));
        }
        library.remove(guestId);
        guest.put("merged", true);
        return account;
    }

    private Object createProfile(Call call) throws Exception {
        String userId = call.param("userId");
        JSONArray profiles = profiles(userId);
        JSONObject profile = newProfile(userId, call.body());
        server.object("profiles").put(userId, profiles.put(profile));
        return profile;
    }

    /** Only what the reader's form edits changes (not credits, stars, rank or hoh). */
    private Object updateProfile(Call call) throws Exception {
        JSONObject profile = profile(call);
        JSONObject body = call.body();
        for (String key : EDITABLE) if (body.has(key) && !body.isNull(key)) profile.put(key, body.get(key));
        return profile;
    }

    /** The head of household stays; a removed reader's credits go back to it. */
    private Object removeProfile(Call call) throws Exception {
        JSONObject profile = profile(call);
        if (profile.optBoolean("hoh")) throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "MAIN_PROFILE_CANNOT_BE_REMOVED");
        JSONArray profiles = profiles(call.param("userId"));
        JSONObject main = mainProfile(profiles);
        if (main != null) main.put("credits", main.optInt("credits") + profile.optInt("credits"));
        for (int i = profiles.length() - 1; i >= 0; i--) if (profiles.optJSONObject(i) == profile) profiles.remove(i);
        return null;
    }

    /** {transfers: [{profileId, delta}]}: each delta moves from the head of household to the profile; all or nothing, no balance below 0. */
    private Object credits(Call call) throws Exception {
        JSONArray profiles = profiles(call.param("userId"));
        JSONObject main = mainProfile(profiles);
        JSONArray transfers = call.body().optJSONArray("transfers");
        if (main == null || transfers == null) throw ApiError.app(400, "BADREQUEST", "NO_TRANSFERS");
        Map<JSONObject, Integer> credits = new IdentityHashMap<>();
        for (int i = 0; i < profiles.length(); i++) credits.put(profiles.getJSONObject(i), profiles.getJSONObject(i).optInt("credits"));
        for (int i = 0; i < transfers.length(); i++) {
            JSONObject transfer = transfers.getJSONObject(i);
            JSONObject target = null;
            for (int j = 0; j < profiles.length(); j++) {
                if (profiles.getJSONObject(j).optString("profileId").equals(transfer.optString("profileId"))) target = profiles.getJSONObject(j);
            }
            if (target == null) throw ApiError.app(400, "BADREQUEST", "UNKNOWN_PROFILE");
            credits.put(target, credits.get(target) + transfer.optInt("delta"));
            credits.put(main, credits.get(main) - transfer.optInt("delta"));
        }
        for (int value : credits.values()) if (value < 0) throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "NOT_ENOUGH_CREDITS");
        for (Map.Entry<JSONObject, Integer> entry : credits.entrySet()) entry.getKey().put("credits", entry.getValue());
        return profiles;
    }
}
