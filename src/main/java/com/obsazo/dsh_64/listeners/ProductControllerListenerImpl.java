/*
 * Forwards product-bundle and promo-app sync results, and icon-load results, to ContentManager as
 * notifications. Each result handler branches on the error. On error it only logs a warning and
 * sends no notification, so a receiver waiting for that ID hears nothing. On success it puts the
 * list or object under a fixed key and dispatches. Receipt validation is the exception: it always
 * dispatches, whether or not there is an error, and packs the transaction id, the validation and
 * the error under the public key constants. Progress and cancel callbacks for icons are empty.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.ProductBundle;
import com.evtetec.ProductControllerListener;
import com.evtetec.PromoApp;
import com.evtetec.ReceiptValidation;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class ProductControllerListenerImpl extends ProductControllerListener
{
    /**
     * These keys are public so the receiver of notification 652 can read the payload using the
     * same strings that are written here.
     */
    public static final String KEY_TRANSACTION_ID = "transaction_id";
    public static final String KEY_RECEIPT_VALIDATION = "receipt_validation";
    public static final String KEY_ERROR = "error";

    public ProductControllerListenerImpl()
    {
        super();
    }

    @Override
    public void OnSyncProductBundlesWithServer(@CheckForNull com.evtetec.Error error, @Nonnull ArrayList<ProductBundle> productBundles)
    {
        Log.i("ProductControllerList", "OnSyncProductBundlesWithServer");

        // The map is created before the error check but filled only on success; on error it is
        // dropped.
        HashMap<String, Object> _actionParam = new HashMap<>();
        if (error != null)
        {
            // Failure is only logged, and no notification 912 follows.
            handleError("OnSyncProductBundlesWithServer", error);
        }
        else
        {
            _actionParam.put("productBundles", productBundles);
            // Receivers of 912 find the list under "productBundles".
            ContentManager.dispatchNotification(912, _actionParam);
            Log.v("ProductControllerList", "Notification sent : NOTIFICATION_SYNC_PRODUCT_BUNDLES_COMPLETE");
        }

    }

    @Override
    public void OnSyncPromoAppsWithServer(@CheckForNull com.evtetec.Error error, @Nonnull ArrayList<PromoApp> promoApps)
    {
        Log.i("ProductControllerList", "OnSyncPromoAppsWithServer");

        HashMap<String, Object> _actionParam = new HashMap<>();
        if (error != null)
        {
            handleError("OnSyncPromoAppsWithServer", error);
        }
        else
        {
            _actionParam.put("promoApps", promoApps);
            // Receivers of 906 find the list under "promoApps".
            ContentManager.dispatchNotification(906, _actionParam);
            Log.v("ProductControllerList", "Notification sent : NOTIFICATION_SYNC_PROMO_APPS_COMPLETE");
        }
    }

    @Override
    public void OnProductBundleIconLoadProgress(@Nonnull ProductBundle productBundle, double downloaded, double size, double progress)
    {
    }

    @Override
    public void OnProductBundleIconLoadCompleted(@CheckForNull com.evtetec.Error error, @Nonnull ProductBundle productBundle)
    {
        Log.i("ProductControllerList", "OnProductBundleIconLoadCompleted");

        HashMap<String, Object> _actionParam = new HashMap<>();
        if (error != null)
        {
            handleError("OnProductBundleIconLoadCompleted", error);
        }
        else
        {
            _actionParam.put("productBundle", productBundle);
            // Receivers of 650 find the bundle under "productBundle".
            ContentManager.dispatchNotification(650, _actionParam);
            Log.v("ProductControllerList", "Notification sent : NOTIFICATION_PRODUCT_BUNDLE_ICON_COMPLETE");
        }
    }

    @Override
    public void OnProductBundleIconLoadCancelled(@Nonnull ProductBundle productBundle)
    {
    }

    @Override
    public void OnPromoAppIconLoadProgress(@Nonnull PromoApp promoApp, double downloaded, double size, double progress)
    {
    }


    @Override
    public void OnPromoAppIconLoadCompleted(@CheckForNull com.evtetec.Error error, @Nonnull PromoApp promoApp)
    {
        Log.i("ProductControllerList", "OnPromoAppIconLoadCompleted");

        HashMap<String, Object> _actionParam = new HashMap<>();
        if (error != null)
        {
            handleError("OnPromoAppIconLoadCompleted", error);
        }
        else
        {
            _actionParam.put("promoApp", promoApp);
            // Receivers of 653 find the app under "promoApp".
            ContentManager.dispatchNotification(653, _actionParam);
            Log.v("ProductControllerList", "Notification sent : NOTIFICATION_PROMO_APP_ICON_COMPLETE");
        }
    }

    @Override
    public void OnPromoAppIconLoadCancelled(@Nonnull PromoApp promoApp)
    {
    }


    /**
     * Forwards the receipt validation result, including any error, to the listeners.
     */
    @Override
    public void OnValidateReceipt(@CheckForNull com.evtetec.Error error, @Nonnull String transcationId, @CheckForNull ReceiptValidation receiptValidation)
    {
        // There is no error branch here: every result, failed or not, reaches listeners as
        // notification 652.
        HashMap<String, Object> _actionParam = new HashMap<>();

        _actionParam.put(KEY_TRANSACTION_ID, transcationId);
        _actionParam.put(KEY_RECEIPT_VALIDATION, receiptValidation);
        // The error may be null, and HashMap accepts null values, so receivers test get(KEY_ERROR)
        // == null to detect success; receiptValidation can also be null.
        _actionParam.put(KEY_ERROR, error);
        // The log line is written just before the dispatch, not after it as in the other handlers.
        Log.v("ProductControllerList", "Notification sent : NOTIFICATION_VALIDATE_RECEIVED_COMPLETE");
        ContentManager.dispatchNotification(652, _actionParam);
    }

    /**
     * Every caller passes a non-null error, and this method relies on that because it reads the
     * code and type directly.
     */
    private void handleError(String i_CallbackName, com.evtetec.Error i_Error)
    {
        Log.w("ProductController", "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")" );
    }
}
