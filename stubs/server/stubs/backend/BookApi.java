package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the backend stand-in (see BackendServer): books, franchises, carousels, the library, purchase and read, book profiles and events.
 * Data: books.json [Book], franchises.json [BookFranchise], carousels.json [BookCarousel with bookIds]; in memory also
 * "library" (userId to [{bookId, purchased, addedDate}]) and "bookprofiles" (profileId to [BookProfile]). A purchase
 * takes the book's price from the profile's credits; a "completed" event adds the book's stars (3 when it names none)
 * to the profile, sets the rank those stars pass ("ranks") and tells AchievementApi.bookCompleted.
 */
public final class BookApi {
    private final BackendServer server;

    BookApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "books", call -> server.array("books"));
        server.router.add("GET", "books/{bookId}", call -> find(server.array("books"), "id", call.param("bookId"), "book"));
        server.router.add("GET", "franchises", call -> server.array("franchises"));
        server.router.add("GET", "carousels", call -> server.array("carousels"));
        server.router.add("GET", "carousels/{id}", call -> find(server.array("carousels"), "id", call.param("id"), "carousel"));
        server.router.add("GET", "users/{userId}/books", call -> library(call.param("userId")));
        server.router.add("POST", "users/{userId}/profiles/{profileId}/books/{bookId}/purchase", this::purchase);
        server.router.add("POST", "users/{userId}/books/{bookId}/read", this::read);
        server.router.add("GET", "users/{userId}/profiles/{profileId}/bookprofiles", call -> {
            profile(call.param("userId"), call.param("profileId"));
            return bookProfiles(call.param("profileId"));
        });
        server.router.add("POST", "users/{userId}/profiles/{profileId}/books/{bookId}/events", this::event);
    }

    private static JSONObject find(JSONArray items, String key, String value, String what) throws ApiError {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) return item;
        }
        throw ApiError.app(404, "NOTFOUND", "No such " + what + ": " + value);
    }

    private JSONArray library(String userId) throws JSONException {
        JSONObject libraries = server.object("library");
        JSONArray library = libraries.optJSONArray(userId);
        if (library == null) {
            library = new JSONArray();
            libraries.put(userId, library);
        }
        return library;
    }

    private JSONArray bookProfiles(String profileId) throws JSONException {
        JSONObject all = server.object("bookprofiles");
        JSONArray list = all.optJSONArray(profileId);
        if (list == null) {
            list = new JSONArray();
            all.put(profileId, list);
        }
        return list;
    }

    private JSONObject profile(String userId, String profileId) throws ApiError {
        JSONArray profiles = server.object("profiles").optJSONArray(userId);
        if (profiles == null) throw ApiError.app(400, "BADREQUEST", "No such user: " + userId);
        return find(profiles, "profileId", profileId, "profile");
    }

    private JSONObject book(String bookId) throws ApiError {
        return find(server.array("books"), "id", bookId, "book");
    }

    private static JSONObject owned(JSONArray library, String bookId) {
        for (int i = 0; i < library.length(); i++) {
            JSONObject entry = library.optJSONObject(i);
            if (entry != null && bookId.equals(entry.optString("bookId"))) return entry;
        }
        return null;
    }

    private static String now() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date());
    }

    /** The profile pays the book's price in tokens; refusals carry the sentence the app shows. */
    private Object purchase(Call call) throws Exception {
        String userId = call.param("userId");
        JSONObject profile = profile(userId, call.param("profileId"));
        JSONObject book = book(call.param("bookId"));
        JSONArray library = library(userId);
        if (owned(library, book.getString("id")) != null) {
            throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "You already have this book.");
        }
        if ("SUBSCRIBERONLY".equals(book.optString("accessLevel"))) {
            throw ApiError.app(403, "FORBIDDEN", "This book is for subscribers only.");
        }
        int price = book.optInt("priceInCredits");
        if (profile.optInt("credits") < price) {
            throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "You do not have enough tokens to unlock this book.");
        }
        profile.put("credits", profile.optInt("credits") - price);
        JSONObject entry = new JSONObject().put("bookId", book.getString("id")).put("purchased", true).put("addedDate", now());
        library.put(entry);
        return new JSONObject().put("entitlement", entry).put("profile", profile);
    }

    /** A subscriber's (or VIP's) read adds the book without a purchase. */
    private Object read(Call call) throws Exception {
        String userId = call.param("userId");
        JSONObject user = server.object("users").optJSONObject(userId);
        JSONObject book = book(call.param("bookId"));
        if (user == null || !(user.optBoolean("subscriber") || user.optBoolean("vip"))) {
            throw ApiError.app(403, "FORBIDDEN", "Subscribe to read this book.");
        }
        if ("TOKENUSERONLY".equals(book.optString("accessLevel"))) {
            throw ApiError.app(403, "FORBIDDEN", "This book can only be unlocked with tokens.");
        }
        JSONArray library = library(userId);
        JSONObject entry = owned(library, book.getString("id"));
        if (entry == null) {
            entry = new JSONObject().put("bookId", book.getString("id")).put("purchased", false).put("addedDate", now());
            library.put(entry);
        }
        return new JSONObject().put("entitlement", entry);
    }

    /** A reading event of a profile: opened, progression, completed or moveToTop. */
    private Object event(Call call) throws Exception {
        String userId = call.param("userId");
        String profileId = call.param("profileId");
        JSONObject profile = profile(userId, profileId);
        JSONObject book = book(call.param("bookId"));
        JSONObject event = call.body();
        JSONArray list = bookProfiles(profileId);
        JSONObject entry = null;
        for (int i = 0; i < list.length() && entry == null; i++) {
            if (book.getString("id").equals(list.getJSONObject(i).optString("bookId"))) entry = list.getJSONObject(i);
        }
        if (entry == null) {
            entry = new JSONObject().put("bookId", book.getString("id")).put("profileId", profileId).put("lastViewed", "")
                    .put("sortOrder", String.valueOf(System.currentTimeMillis())).put("progression", 0).put("completed", false);
            list.put(entry);
        }
        switch (event.optString("type")) {
            case "opened":
                entry.put("lastViewed", event.optString("at", now()));
                break;
            case "progression":
                entry.put("progression", event.optInt("progression"));
                break;
            case "moveToTop":
                entry.put("sortOrder", event.optString("sortOrder", String.valueOf(System.currentTimeMillis())));
                break;
            case "completed":
                entry.put("completed", true);
                int stars = profile.optInt("stars") + (book.optInt("starsAwarded") > 0 ? book.optInt("starsAwarded") : 3);
                profile.put("stars", stars);
                JSONObject rank = rankFor(stars);
                if (rank != null) profile.put("rankId", rank.optString("id"));
                AchievementApi.bookCompleted(server, userId, profileId, book.getString("id"));
                break;
            default:
                throw ApiError.app(400, "BADREQUEST", "Unknown event: " + event.optString("type"));
        }
        return new JSONObject().put("bookProfile", entry).put("profile", profile);
    }

    /** The highest rank whose starRequired the stars pass, else the lowest rank. */
    private JSONObject rankFor(int stars) {
        JSONArray ranks = server.array("ranks");
        JSONObject best = null, lowest = null;
        for (int i = 0; i < ranks.length(); i++) {
            JSONObject rank = ranks.optJSONObject(i);
            if (rank != null && rank.optInt("starRequired") < stars && (best == null || rank.optInt("starRequired") > best.optInt("starRequired"))) best = rank;
            if (rank != null && (lowest == null || rank.optInt("starRequired") < lowest.optInt("starRequired"))) lowest = rank;
        }
        return best != null ? best : lowest;
    }
}
