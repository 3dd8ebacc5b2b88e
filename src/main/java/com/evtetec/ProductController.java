/*
 * Declares the product, promo-app, icon and receipt operations as abstract methods and implements
 * them in a private CppProxy. CppProxy passes each call, with its native handle, to a native
 * method of the same name prefixed native_. The lookup methods return bundles, promo apps or icon
 * bytes directly. The sync, download, cancel, delete and validate methods return void, and
 * ProductControllerListener, registered through AddProductControllerListener, declares callbacks
 * named for those same operations. Inside CppProxy the only shared state is the native handle and
 * an atomic destroyed flag, which destroy sets once and every forwarding method asserts is still
 * false.
 */
package com.evtetec;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class ProductController {

    public abstract void AddProductControllerListener(@CheckForNull ProductControllerListener ProductController_listener);

    /**
     * This method returns nothing, so its result cannot come back from the call itself;
     * ProductControllerListener.OnSyncProductBundlesWithServer carries an Error and a bundle list
     * for this operation.
     */
    public abstract void SyncProductBundlesWithServer();

    /**
     * Counterpart of SyncProductBundlesWithServer for promo apps; ProductControllerListener
     * declares OnSyncPromoAppsWithServer with an Error and a PromoApp list.
     */
    public abstract void SyncPromoAppsWithServer();

    @Nonnull

    public abstract ArrayList<ProductBundle> GetProductBundles();

    @CheckForNull

    public abstract ProductBundle GetProductBundle(@Nonnull String ProductController_productBundleId);

    @Nonnull

    public abstract ArrayList<PromoApp> GetPromoApps();

    @CheckForNull

    public abstract PromoApp GetPromoApp(@Nonnull String ProductController_promoAppId);

    /**
     * The icon is identified by the ProductBundle object itself, while the source url comes as a
     * separate argument. CancelProductBundleIconDownload, GetProductBundleIcon and
     * DeleteProductBundleIcon take the same bundle, and the listener declares progress, completed
     * and cancelled callbacks for it.
     */
    public abstract void DownloadProductBundleIcon(@Nonnull ProductBundle ProductController_productBundle, @Nonnull String ProductController_url);

    public abstract void CancelProductBundleIconDownload(@Nonnull ProductBundle ProductController_productBundle);

    @CheckForNull

    public abstract byte[] GetProductBundleIcon(@Nonnull ProductBundle ProductController_productBundle);

    public abstract void DeleteProductBundleIcon(@Nonnull ProductBundle ProductController_productBundle);

    public abstract void DownloadPromoAppIcon(@Nonnull PromoApp ProductController_promoApp, @Nonnull String ProductController_url);

    public abstract void CancelPromoAppIconDownload(@Nonnull PromoApp ProductController_promoApp);

    @CheckForNull

    public abstract byte[] GetPromoAppIcon(@Nonnull PromoApp ProductController_promoApp);

    public abstract void DeletePromoAppIcon(@Nonnull PromoApp ProductController_promoApp);

    /**
     * Takes an OS version as a double as its last argument, where ValidateGoogleReceipt takes a
     * signature string; the bundle id, transaction id, receipt and test-build flag come first in
     * both. ProductControllerListener.OnValidateReceipt reports back with the bundle id and a
     * nullable ReceiptValidation.
     */
    public abstract void ValidateAppleReceipt(@Nonnull String ProductController_productBundleId, @Nonnull String ProductController_transactionId, @Nonnull String ProductController_receipt, boolean ProductController_isTestBuild, double ProductController_osVersion);

    public abstract void ValidateGoogleReceipt(@Nonnull String ProductController_productBundleId, @Nonnull String ProductController_transactionId, @Nonnull String ProductController_receipt, boolean ProductController_isTestBuild, @Nonnull String ProductController_signature);

    /**
     * Takes no arguments, so anything it retries comes from state reached through the native
     * handle rather than from the caller.
     */
    public abstract void RetryValidateAppleReceipt();

    public abstract void RetryValidateGoogleReceipt();

    /**
     * Concrete controller bound to one native object through nativeRef; each public method checks
     * the destroyed flag by assertion and then calls its native_ counterpart with the handle as
     * the first argument.
     */
    private static final class CppProxy extends ProductController
    {
        /**
         * The handle is final and checked non-zero in the constructor, so every native call
         * receives the same non-zero handle for this proxy's whole life.
         */
        private final long nativeRef;
        /**
         * Starts false and only ever becomes true, in destroy; the assertions in the forwarding
         * methods read it.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Fails fast on a zero handle, so no proxy can exist that would pass zero to native
            // code.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the old value and stores true in one atomic step. The first caller
            // sees false and releases; any later or concurrent caller sees true and skips. An
            // explicit destroy followed by finalize therefore releases only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Run by the garbage collector once the proxy is unreachable; going through destroy keeps
         * the release to one even if destroy was already called.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void AddProductControllerListener(ProductControllerListener ProductController_listener)
        {
            // The check runs only when the JVM has assertions enabled (-ea); with them off, a call
            // after destroy is still forwarded with the released handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_AddProductControllerListener(this.nativeRef, ProductController_listener);
        }
        /**
         * Renaming this native method, or changing its class, package or parameter types, breaks
         * its link to the native library, and the call then fails with UnsatisfiedLinkError; the
         * same holds for every native_ method below.
         */
        private native void native_AddProductControllerListener(long _nativeRef, ProductControllerListener ProductController_listener);

        @Override
        public void SyncProductBundlesWithServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncProductBundlesWithServer(this.nativeRef);
        }
        private native void native_SyncProductBundlesWithServer(long _nativeRef);

        @Override
        public void SyncPromoAppsWithServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncPromoAppsWithServer(this.nativeRef);
        }
        private native void native_SyncPromoAppsWithServer(long _nativeRef);

        @Override

        public ArrayList<ProductBundle> GetProductBundles()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The list comes straight from native code, so the @Nonnull promise of
            // GetProductBundles rests on that method, not on a Java check.
            return native_GetProductBundles(this.nativeRef);
        }
        private native  ArrayList<ProductBundle> native_GetProductBundles(long _nativeRef);

        @Override

        public ProductBundle GetProductBundle(String ProductController_productBundleId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetProductBundle(this.nativeRef, ProductController_productBundleId);
        }
        private native  ProductBundle native_GetProductBundle(long _nativeRef, String ProductController_productBundleId);

        @Override

        public ArrayList<PromoApp> GetPromoApps()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetPromoApps(this.nativeRef);
        }
        private native  ArrayList<PromoApp> native_GetPromoApps(long _nativeRef);

        @Override

        public PromoApp GetPromoApp(String ProductController_promoAppId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetPromoApp(this.nativeRef, ProductController_promoAppId);
        }
        private native  PromoApp native_GetPromoApp(long _nativeRef, String ProductController_promoAppId);

        @Override
        public void DownloadProductBundleIcon(ProductBundle ProductController_productBundle, String ProductController_url)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DownloadProductBundleIcon(this.nativeRef, ProductController_productBundle, ProductController_url);
        }
        private native void native_DownloadProductBundleIcon(long _nativeRef, ProductBundle ProductController_productBundle, String ProductController_url);

        @Override
        public void CancelProductBundleIconDownload(ProductBundle ProductController_productBundle)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CancelProductBundleIconDownload(this.nativeRef, ProductController_productBundle);
        }
        private native void native_CancelProductBundleIconDownload(long _nativeRef, ProductBundle ProductController_productBundle);

        @Override

        public byte[] GetProductBundleIcon(ProductBundle ProductController_productBundle)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetProductBundleIcon(this.nativeRef, ProductController_productBundle);
        }
        private native  byte[] native_GetProductBundleIcon(long _nativeRef, ProductBundle ProductController_productBundle);

        @Override
        public void DeleteProductBundleIcon(ProductBundle ProductController_productBundle)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DeleteProductBundleIcon(this.nativeRef, ProductController_productBundle);
        }
        private native void native_DeleteProductBundleIcon(long _nativeRef, ProductBundle ProductController_productBundle);

        @Override
        public void DownloadPromoAppIcon(PromoApp ProductController_promoApp, String ProductController_url)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DownloadPromoAppIcon(this.nativeRef, ProductController_promoApp, ProductController_url);
        }
        private native void native_DownloadPromoAppIcon(long _nativeRef, PromoApp ProductController_promoApp, String ProductController_url);

        @Override
        public void CancelPromoAppIconDownload(PromoApp ProductController_promoApp)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CancelPromoAppIconDownload(this.nativeRef, ProductController_promoApp);
        }
        private native void native_CancelPromoAppIconDownload(long _nativeRef, PromoApp ProductController_promoApp);

        @Override

        public byte[] GetPromoAppIcon(PromoApp ProductController_promoApp)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetPromoAppIcon(this.nativeRef, ProductController_promoApp);
        }
        private native  byte[] native_GetPromoAppIcon(long _nativeRef, PromoApp ProductController_promoApp);

        @Override
        public void DeletePromoAppIcon(PromoApp ProductController_promoApp)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_DeletePromoAppIcon(this.nativeRef, ProductController_promoApp);
        }
        private native void native_DeletePromoAppIcon(long _nativeRef, PromoApp ProductController_promoApp);

        @Override
        public void ValidateAppleReceipt(String ProductController_productBundleId, String ProductController_transactionId, String ProductController_receipt, boolean ProductController_isTestBuild, double ProductController_osVersion)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // All five arguments are passed in declaration order after the handle, so the native
            // side must list them in the same order and types.
            native_ValidateAppleReceipt(this.nativeRef, ProductController_productBundleId, ProductController_transactionId, ProductController_receipt, ProductController_isTestBuild, ProductController_osVersion);
        }
        private native void native_ValidateAppleReceipt(long _nativeRef, String ProductController_productBundleId, String ProductController_transactionId, String ProductController_receipt, boolean ProductController_isTestBuild, double ProductController_osVersion);

        @Override
        public void ValidateGoogleReceipt(String ProductController_productBundleId, String ProductController_transactionId, String ProductController_receipt, boolean ProductController_isTestBuild, String ProductController_signature)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_ValidateGoogleReceipt(this.nativeRef, ProductController_productBundleId, ProductController_transactionId, ProductController_receipt, ProductController_isTestBuild, ProductController_signature);
        }
        private native void native_ValidateGoogleReceipt(long _nativeRef, String ProductController_productBundleId, String ProductController_transactionId, String ProductController_receipt, boolean ProductController_isTestBuild, String ProductController_signature);

        @Override
        public void RetryValidateAppleReceipt()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_RetryValidateAppleReceipt(this.nativeRef);
        }
        private native void native_RetryValidateAppleReceipt(long _nativeRef);

        @Override
        public void RetryValidateGoogleReceipt()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_RetryValidateGoogleReceipt(this.nativeRef);
        }
        private native void native_RetryValidateGoogleReceipt(long _nativeRef);
    }
}
