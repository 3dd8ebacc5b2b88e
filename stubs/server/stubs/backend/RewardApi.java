package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the backend stand-in (see BackendServer): reward bundles.
 * Data: rewardbundles.json, [RewardItemBundle]; an item with a bookId gives that book, one without gives the number of
 * tokens in its itemTypeId.
 */
public final class RewardApi {
    private final BackendServer server;

    RewardApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "rewardbundles/{bundleId}", call -> {
            JSONObject bundle = bundle(server, call.param("bundleId"));
            if (bundle == null) throw ApiError.app(404, "NOTFOUND", "UNKNOWN_BUNDLE");
            return bundle;
        });
    }

    static JSONObject bundle(BackendServer server, String bundleId) {
        JSONArray bundles = server.array("rewardbundles");
        for (int i = 0; i < bundles.length(); i++) if (bundles.optJSONObject(i).optString("itemBundleId").equals(bundleId)) return bundles.optJSONObject(i);
        return null;
    }

    /** Gives the user the bundle's items: books to its library (owned, not purchased), tokens to its head of household. An unknown id gives nothing. */
    static void grant(BackendServer server, String userId, String bundleId) throws JSONException {
        JSONObject bundle = bundle(server, bundleId);
        JSONArray items = bundle == null ? null : bundle.optJSONArray("items");
        if (items == null) return;
        JSONObject library = server.object("library");
        if (!library.has(userId)) library.put(userId, new JSONArray());
        JSONArray books = library.getJSONArray(userId);
        JSONObject main = UserApi.mainProfile(server.object("profiles").optJSONArray(userId));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String bookId = item.optString("bookId");
            if (bookId.isEmpty()) {
                if (main != null) main.put("credits", main.optInt("credits") + item.optInt("itemTypeId"));
                continue;
            }
            boolean owned = false;
            for (int j = 0; j < books.length(); j++) owned |= bookId.equals(books.getJSONObject(j).optString("bookId"));
            if (!owned) books.put(new JSONObject().put("bookId", bookId).put("purchased", false).put("addedDate", iso.format(new Date())));
        }
    }
}
