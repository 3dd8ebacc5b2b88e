package com.evtetec;

import java.util.ArrayList;

/**
 * ProductController in Java (notes/core.md 3.11); issue 4 fills the method bodies.
 */
final class ProductControllerImpl extends ProductController {
    final RunLoop.Listeners<ProductControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: product bundles and promo apps (step 10).
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
    }

    @Override
    public void AddProductControllerListener(ProductControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncProductBundlesWithServer() {
    }

    @Override
    public void SyncPromoAppsWithServer() {
    }

    @Override
    public ArrayList<ProductBundle> GetProductBundles() {
        return new ArrayList<>();
    }

    @Override
    public ProductBundle GetProductBundle(String productBundleId) {
        return null;
    }

    @Override
    public ArrayList<PromoApp> GetPromoApps() {
        return new ArrayList<>();
    }

    @Override
    public PromoApp GetPromoApp(String promoAppId) {
        return null;
    }

    @Override
    public void DownloadProductBundleIcon(ProductBundle productBundle, String url) {
    }

    @Override
    public void CancelProductBundleIconDownload(ProductBundle productBundle) {
    }

    @Override
    public byte[] GetProductBundleIcon(ProductBundle productBundle) {
        return null;
    }

    @Override
    public void DeleteProductBundleIcon(ProductBundle productBundle) {
    }

    @Override
    public void DownloadPromoAppIcon(PromoApp promoApp, String url) {
    }

    @Override
    public void CancelPromoAppIconDownload(PromoApp promoApp) {
    }

    @Override
    public byte[] GetPromoAppIcon(PromoApp promoApp) {
        return null;
    }

    @Override
    public void DeletePromoAppIcon(PromoApp promoApp) {
    }

    @Override
    public void ValidateAppleReceipt(String productBundleId, String transactionId, String receipt, boolean isTestBuild, double osVersion) {
    }

    @Override
    public void ValidateGoogleReceipt(String productBundleId, String transactionId, String receipt, boolean isTestBuild, String signature) {
    }

    @Override
    public void RetryValidateAppleReceipt() {
    }

    @Override
    public void RetryValidateGoogleReceipt() {
    }
}
