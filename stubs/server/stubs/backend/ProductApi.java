package stubs.backend;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Part of the backend stand-in (see BackendServer): product bundles, promo apps and Google receipt validation.
 * Data: productbundles.json [ProductBundle] (products of type 1 book, 2 tokens,
 * 3 subscription), promoapps.json [PromoApp]. State: "purchases" (userId to [bundleId] bought),
 * "receipts" (orderId to userId, each order is granted once).
 * A receipt is the store's purchase JSON: it must name the product and order it is sent for, be in the purchased state
 * (purchaseState 0), be the very record the store (the billing stand-in) holds under its purchaseToken, as a server asks the
 * store, and be for a bundle's googleProductId. A valid one grants the bundle:
 * tokens to the main (hoh) profile's credits, books to the user's library, the subscription to the user.
 */
public final class ProductApi {
    private final BackendServer server;

    ProductApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "users/{userId}/productbundles", this::bundles);
        server.router.add("GET", "promoapps", call -> server.array("promoapps"));
        server.router.add("POST", "users/{userId}/receipts/google", this::validateGoogle);
    }

    /** The bundles, with alreadyBought (a receipt of this user granted it) and alreadyEntitled (all its books owned and its subscription held; never for tokens). */
    private Object bundles(Call call) throws Exception {
        String userId = call.param("userId");
        JSONObject user = user(userId);
        JSONArray bought = server.object("purchases").optJSONArray(userId);
        JSONArray all = server.array("productbundles");
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject bundle = new JSONObject(all.getJSONObject(i).toString());
            JSONArray products = bundle.optJSONArray("products");
            boolean entitled = products != null && products.length() > 0;
            for (int p = 0; products != null && p < products.length(); p++) {
                JSONObject product = products.getJSONObject(p);
                boolean has = false;
                if (product.optInt("productTypeId") == 1) has = owns(userId, product.optString("bookId"));
                else if (product.optInt("productTypeId") == 3) has = user.optBoolean("subscriber");
                product.put("alreadyEntitled", has);
                entitled &= has;
            }
            bundle.put("alreadyEntitled", entitled);
            bundle.put("alreadyBought", contains(bought, bundle.optString("id")));
            result.put(bundle);
        }
        return result;
    }

    private Object validateGoogle(Call call) throws Exception {
        String userId = call.param("userId");
        JSONObject user = user(userId);
        JSONObject body = call.body();
        String sku = body.optString("productId");
        String orderId = body.optString("transactionId");
        JSONObject receipt;
        try {
            receipt = new JSONObject(body.optString("receipt"));
        } catch (JSONException e) {
            receipt = null;
        }
        if (receipt == null || orderId.isEmpty() || !sku.equals(receipt.optString("productId")) || !orderId.equals(receipt.optString("orderId"))
                || receipt.optInt("purchaseState", -1) != 0) {
            throw ApiError.app(422, "BADREQUEST", "ERROR_INVALID_RECEIPT");
        }
        if (!body.optString("receipt").equals(StandInBillingService.heldPurchase(receipt.optString("purchaseToken")))) {
            throw ApiError.app(403, "FORBIDDEN", "ERROR_RECEIPT_NOT_IN_STORE");
        }
        JSONObject bundle = null;
        JSONArray all = server.array("productbundles");
        for (int i = 0; i < all.length() && bundle == null; i++) {
            if (sku.equals(all.getJSONObject(i).optString("googleProductId"))) bundle = all.getJSONObject(i);
        }
        if (bundle == null) throw ApiError.app(422, "BADREQUEST", "ERROR_UNKNOWN_PRODUCT");
        JSONObject receipts = server.object("receipts");
        if (receipts.has(orderId)) throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "ERROR_VIP_TRANSACTION_ALREADY_PROCESSED");
        JSONObject main = null;
        JSONArray profiles = server.object("profiles").optJSONArray(userId);
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).optBoolean("hoh")) main = profiles.getJSONObject(i);
        }
        if (main == null) throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "NO_MAIN_PROFILE");

        receipts.put(orderId, userId);
        int tokens = 0;
        int books = 0;
        boolean newSubscriber = false;
        JSONArray products = bundle.optJSONArray("products");
        for (int p = 0; products != null && p < products.length(); p++) {
            JSONObject product = products.getJSONObject(p);
            switch (product.optInt("productTypeId")) {
                case 1:
                    if (!owns(userId, product.optString("bookId"))) {
                        JSONObject library = server.object("library");
                        if (!library.has(userId)) library.put(userId, new JSONArray());
                        library.getJSONArray(userId).put(new JSONObject().put("bookId", product.optString("bookId")).put("purchased", true)
                                .put("addedDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
                        books++;
                    }
                    break;
                case 2:
                    tokens += product.optInt("amount");
                    break;
                case 3:
                    newSubscriber |= !user.optBoolean("subscriber");
                    user.put("subscriber", true);
                    break;
            }
        }
        main.put("credits", main.optInt("credits") + tokens);
        user.put("isIapmade", true);
        JSONObject purchases = server.object("purchases");
        if (!purchases.has(userId)) purchases.put(userId, new JSONArray());
        if (!contains(purchases.getJSONArray(userId), bundle.optString("id"))) purchases.getJSONArray(userId).put(bundle.optString("id"));
        return new JSONObject().put("productBundleId", bundle.optString("id")).put("receipt", body.optString("receipt")).put("osVersion", 0)
                .put("tokenReceived", tokens).put("booksEntitled", books).put("isNewSubscriber", newSubscriber).put("transactionStatus", "VALID");
    }

    private JSONObject user(String userId) throws ApiError {
        JSONObject user = server.object("users").optJSONObject(userId);
        if (user == null) throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "UNKNOWN_USER");
        return user;
    }

    private boolean owns(String userId, String bookId) {
        JSONArray library = server.object("library").optJSONArray(userId);
        for (int i = 0; library != null && i < library.length(); i++) {
            JSONObject entry = library.optJSONObject(i);
            if (entry != null && bookId.equals(entry.optString("bookId"))) return true;
        }
        return false;
    }

    private static boolean contains(JSONArray ids, String id) {
        for (int i = 0; ids != null && i < ids.length(); i++) if (id.equals(ids.optString(i))) return true;
        return false;
    }
}
