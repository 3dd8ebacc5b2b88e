package com.evtetec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ProductController in Java. Store sections "productBundles" (the current user's, with its
 * alreadyBought/alreadyEntitled) and "promoApps". Icons: images/productbundles/{id}/icon, images/promoapps/{appId}/icon.
 * Receipts are validated by the server (POST users/{id}/receipts/google or /apple); the last failed validation of each
 * kind is kept for RetryValidate*Receipt until one of that kind succeeds.
 */
final class ProductControllerImpl extends ProductController {
    final RunLoop.Listeners<ProductControllerListener> mListeners = new RunLoop.Listeners<>();
    /** kind ("google", "apple") to {productBundleId, request body} of its last failed validation */
    private final Map<String, Object[]> mFailed = new HashMap<>();

    /**
     * InitializeApplication's step on a worker: product bundles and promo apps.
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
        // A failure in the bundle sync stops the method, so promo apps are not synced.
        syncBundles();
        syncPromoApps();
    }

    private void syncBundles() throws Http.Failure {
        // Bundles are per user. The stored form is the writer's output, so GetProductBundles reads
        // back what Json.of wrote.
        ArrayList<ProductBundle> bundles = Json.list(Http.getArray("users/" + Http.enc(Core.userId()) + "/productbundles"), Json::productBundle);
        Store store = Core.store();
        synchronized (store) {
            store.put("productBundles", Json.array(bundles, Json::of));
        }
    }

    private void syncPromoApps() throws Http.Failure {
        ArrayList<PromoApp> apps = Json.list(Http.getArray("promoapps"), Json::promoApp);
        Store store = Core.store();
        synchronized (store) {
            store.put("promoApps", Json.array(apps, Json::of));
        }
    }

    @Override
    public void AddProductControllerListener(ProductControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncProductBundlesWithServer() {
        Core.work(() -> {
            // The list is read even after a failure, so listeners get the previously stored
            // bundles along with the error.
            Error result = Core.attempt(this::syncBundles);
            ArrayList<ProductBundle> bundles = GetProductBundles();
            mListeners.post(l -> l.OnSyncProductBundlesWithServer(result, bundles));
        });
    }

    @Override
    public void SyncPromoAppsWithServer() {
        Core.work(() -> {
            // As with bundles, a failed sync still reports the promo apps stored before.
            Error result = Core.attempt(this::syncPromoApps);
            ArrayList<PromoApp> apps = GetPromoApps();
            mListeners.post(l -> l.OnSyncPromoAppsWithServer(result, apps));
        });
    }

    @Override
    public ArrayList<ProductBundle> GetProductBundles() {
        Store store = Core.store();
        synchronized (store) {
            return Json.list((JSONArray) store.get("productBundles"), Json::productBundle);
        }
    }

    @Override
    public ProductBundle GetProductBundle(String productBundleId) {
        for (ProductBundle bundle : GetProductBundles()) if (bundle.getId().equals(productBundleId)) return bundle;
        return null;
    }

    @Override
    public ArrayList<PromoApp> GetPromoApps() {
        Store store = Core.store();
        synchronized (store) {
            return Json.list((JSONArray) store.get("promoApps"), Json::promoApp);
        }
    }

    @Override
    public PromoApp GetPromoApp(String promoAppId) {
        for (PromoApp app : GetPromoApps()) if (app.getAppId().equals(promoAppId)) return app;
        return null;
    }

    @Override
    public void DownloadProductBundleIcon(ProductBundle productBundle, String url) {
        // The download key "productbundle:{id}" must match the one CancelProductBundleIconDownload
        // uses.
        Assets.download("productbundle:" + productBundle.getId(), url, icon(productBundle), new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                // An unknown or zero total reports 0%. Otherwise, for example, 512 of 2048 bytes
                // gives 25.0.
                double percent = total > 0 ? 100.0 * done / total : 0;
                mListeners.post(l -> l.OnProductBundleIconLoadProgress(productBundle, done, total, percent));
            }

            @Override
            public void done(Error error) {
                mListeners.post(l -> l.OnProductBundleIconLoadCompleted(error, productBundle));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnProductBundleIconLoadCancelled(productBundle));
            }
        });
    }

    @Override
    public void CancelProductBundleIconDownload(ProductBundle productBundle) {
        Assets.cancel("productbundle:" + productBundle.getId());
    }

    @Override
    public byte[] GetProductBundleIcon(ProductBundle productBundle) {
        return Assets.read(icon(productBundle));
    }

    @Override
    public void DeleteProductBundleIcon(ProductBundle productBundle) {
        // The result of delete is ignored, so deleting an icon that was never downloaded does
        // nothing.
        icon(productBundle).delete();
    }

    @Override
    public void DownloadPromoAppIcon(PromoApp promoApp, String url) {
        // The key "promoapp:{appId}" must match CancelPromoAppIconDownload.
        Assets.download("promoapp:" + promoApp.getAppId(), url, icon(promoApp), new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                double percent = total > 0 ? 100.0 * done / total : 0;
                mListeners.post(l -> l.OnPromoAppIconLoadProgress(promoApp, done, total, percent));
            }

            @Override
            public void done(Error error) {
                mListeners.post(l -> l.OnPromoAppIconLoadCompleted(error, promoApp));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnPromoAppIconLoadCancelled(promoApp));
            }
        });
    }

    @Override
    public void CancelPromoAppIconDownload(PromoApp promoApp) {
        Assets.cancel("promoapp:" + promoApp.getAppId());
    }

    @Override
    public byte[] GetPromoAppIcon(PromoApp promoApp) {
        return Assets.read(icon(promoApp));
    }

    @Override
    public void DeletePromoAppIcon(PromoApp promoApp) {
        icon(promoApp).delete();
    }

    @Override
    public void ValidateAppleReceipt(String productBundleId, String transactionId, String receipt, boolean isTestBuild, double osVersion) {
        validate("apple", productBundleId, Json.obj("productId", productBundleId, "transactionId", transactionId, "receipt", receipt,
                "isTestBuild", isTestBuild, "osVersion", osVersion));
    }

    /** ShopManager passes the Play SKU as productBundleId and "is a subscription" as isTestBuild; both go as given. */
    @Override
    public void ValidateGoogleReceipt(String productBundleId, String transactionId, String receipt, boolean isTestBuild, String signature) {
        validate("google", productBundleId, Json.obj("productId", productBundleId, "transactionId", transactionId, "receipt", receipt,
                "isTestBuild", isTestBuild, "signature", signature));
    }

    @Override
    public void RetryValidateAppleReceipt() {
        retry("apple");
    }

    @Override
    public void RetryValidateGoogleReceipt() {
        retry("google");
    }

    private void retry(String kind) {
        Object[] failed;
        synchronized (mFailed) {
            failed = mFailed.get(kind);
        }
        // With no recorded failure of this kind, nothing is sent and no listener is called.
        // Otherwise the same body object is sent again.
        if (failed != null) validate(kind, (String) failed[0], (JSONObject) failed[1]);
    }

    /** Sends the receipt and answers OnValidateReceipt(error, productBundleId, validation) either way. */
    private void validate(String kind, String productBundleId, JSONObject body) {
        Core.work(() -> {
            Error error = null;
            ReceiptValidation validation = null;
            try {
                // kind becomes the last path segment ("google" or "apple").
                Object answer = Http.send("POST", "users/" + Http.enc(Core.userId()) + "/receipts/" + kind, body);
                // An answer that is not an object, such as an array, counts as a failure, so the
                // receipt is kept for retry.
                if (!(answer instanceof JSONObject)) {
                    throw new Http.Failure(new Error(ErrorType.APPLICATION, ErrorCode.JSONPARSEERROR, "receipt validation expected"));
                }
                validation = Json.receiptValidation((JSONObject) answer);
            } catch (Http.Failure f) {
                error = f.error;
            }
            synchronized (mFailed) {
                // Any success of this kind clears the kept failure, even if it was a different
                // receipt. A failure replaces whatever was kept before.
                if (error == null) mFailed.remove(kind);
                else mFailed.put(kind, new Object[]{productBundleId, body});
            }
            // Copies into effectively final locals so the listener lambda can capture them.
            Error result = error;
            ReceiptValidation answer = validation;
            // Listeners are answered on success and on failure; on failure validation is null.
            mListeners.post(l -> l.OnValidateReceipt(result, productBundleId, answer));
        });
    }

    private static File icon(ProductBundle bundle) {
        // The icon path is shared by Download, Get and Delete for the same bundle id.
        return Core.file("images/productbundles/" + bundle.getId() + "/icon");
    }

    private static File icon(PromoApp app) {
        return Core.file("images/promoapps/" + app.getAppId() + "/icon");
    }
}
