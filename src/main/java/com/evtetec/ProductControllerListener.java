/*
 * Callback class with nine handlers for ProductController outcomes: sync results for bundles and
 * for promo apps, icon progress, completion and cancellation for each, and receipt validation.
 * Each result-bearing callback pairs a nullable Error with its payload.
 */
package com.evtetec;

import java.util.ArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class ProductControllerListener {

    /**
     * The list is non-null even when an error is set, so an implementation must check the error to
     * tell an empty result from a failed one.
     */
    public abstract void OnSyncProductBundlesWithServer(@CheckForNull Error ProductControllerListener_error, @Nonnull ArrayList<ProductBundle> ProductControllerListener_productBundles);

    /**
     * Sizes and percent arrive as three separate doubles, so the listener need not compute the
     * percentage itself.
     */
    public abstract void OnProductBundleIconLoadProgress(@Nonnull ProductBundle ProductControllerListener_productBundle, double ProductControllerListener_downloadedSize, double ProductControllerListener_totalSize, double ProductControllerListener_percentComplete);

    public abstract void OnProductBundleIconLoadCompleted(@CheckForNull Error ProductControllerListener_error, @Nonnull ProductBundle ProductControllerListener_productBundle);

    public abstract void OnProductBundleIconLoadCancelled(@Nonnull ProductBundle ProductControllerListener_productBundle);

    /**
     * The receipt validation may be null alongside the error, while the bundle id is always
     * present for matching the result to its request.
     */
    public abstract void OnValidateReceipt(@CheckForNull Error ProductControllerListener_error, @Nonnull String ProductControllerListener_productBundleId, @CheckForNull ReceiptValidation ProductControllerListener_receiptValidation);

    public abstract void OnSyncPromoAppsWithServer(@CheckForNull Error ProductControllerListener_error, @Nonnull ArrayList<PromoApp> ProductControllerListener_promoApps);

    public abstract void OnPromoAppIconLoadProgress(@Nonnull PromoApp ProductControllerListener_promoApp, double ProductControllerListener_downloadedSize, double ProductControllerListener_totalSize, double ProductControllerListener_percentComplete);

    public abstract void OnPromoAppIconLoadCompleted(@CheckForNull Error ProductControllerListener_error, @Nonnull PromoApp ProductControllerListener_promoApp);

    public abstract void OnPromoAppIconLoadCancelled(@Nonnull PromoApp ProductControllerListener_promoApp);

}
