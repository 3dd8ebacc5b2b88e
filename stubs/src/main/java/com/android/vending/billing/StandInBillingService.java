/*
 * Stand-in for the store app's in-app billing service (the service behind
 * IInAppBillingService, version 3). It lists the products of its catalogue
 * (skus.json beside this class) and answers unpaid: no payment can be taken, so a purchase
 * request is refused and the user owns nothing. Only a test's own call to recordPurchase
 * gives the user a purchase. Declared in the manifest under the billing bind action.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends Service {

    private static final String TAG = "StandInBillingService";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Product id -> its listing, in catalogue order. */
    private static Map<String, JSONObject> s_Catalogue;

    /** Owned purchases of every app, in the order they were recorded. */
    private static final List<OwnedPurchase> s_Purchases = new ArrayList<OwnedPurchase>();
    private static int s_OrderCount = 0;

    private static class OwnedPurchase {
        final String packageName;
        final String sku;
        final String type;
        final String token;
        final String json;

        OwnedPurchase(String packageName, String sku, String type, String token, String json) {
            this.packageName = packageName;
            this.sku = sku;
            this.type = type;
            this.token = token;
            this.json = json;
        }
    }

    /**
     * For tests: gives the app a purchase of a catalogue product, as a completed checkout would,
     * and returns its purchase token.
     */
    public static synchronized String recordPurchase(String packageName, String sku, String developerPayload) {
        JSONObject _listing = catalogue().get(sku);
        if (_listing == null) {
            throw new IllegalArgumentException("not in the catalogue: " + sku);
        }
        String _token = UUID.randomUUID().toString();
        try {
            JSONObject _purchase = new JSONObject();
            _purchase.put("orderId", String.format("standin.%04d", ++s_OrderCount));
            _purchase.put("packageName", packageName);
            _purchase.put("productId", sku);
            _purchase.put("purchaseTime", System.currentTimeMillis());
            _purchase.put("purchaseState", 0);
            _purchase.put("developerPayload", developerPayload);
            _purchase.put("purchaseToken", _token);
            s_Purchases.add(new OwnedPurchase(packageName, sku, _listing.getString("type"), _token, _purchase.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return _token;
    }

    /**
     * For the backend stand-in, as a server asks the store about a purchase token: the purchase record (its JSON)
     * the store holds under it, recorded and not consumed; null when it holds none.
     */
    public static synchronized String heldPurchase(String purchaseToken) {
        for (OwnedPurchase _owned : s_Purchases) {
            if (_owned.token.equals(purchaseToken)) {
                return _owned.json;
            }
        }
        return null;
    }

    /**
     * For tests: forgets every recorded purchase.
     */
    public static synchronized void clearPurchases() {
        s_Purchases.clear();
    }

    private static synchronized Map<String, JSONObject> catalogue() {
        if (s_Catalogue == null) {
            Map<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();
            try (InputStream _in = StandInBillingService.class.getResourceAsStream("skus.json")) {
                ByteArrayOutputStream _out = new ByteArrayOutputStream();
                byte[] _buffer = new byte[4096];
                int _read;
                while ((_read = _in.read(_buffer)) > 0) {
                    _out.write(_buffer, 0, _read);
                }
                JSONArray _listings = new JSONArray(_out.toString("UTF-8"));
                for (int i = 0; i < _listings.length(); i++) {
                    JSONObject _listing = _listings.getJSONObject(i);
                    _catalogue.put(_listing.getString("productId"), _listing);
                }
            } catch (IOException | JSONException | NullPointerException e) {
                Log.e(TAG, "The product catalogue could not be read: " + e);
            }
            s_Catalogue = _catalogue;
        }
        return s_Catalogue;
    }

    private static boolean isSupported(int apiVersion, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
    }

    private static Bundle response(int code) {
        Bundle _bundle = new Bundle();
        _bundle.putInt("RESPONSE_CODE", code);
        return _bundle;
    }

    private final IInAppBillingService.Stub m_Binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return isSupported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        /**
         * The listings of the asked ids that are in the catalogue under this type; others are left
         * out.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            if (!isSupported(apiVersion, type)) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }
            ArrayList<String> _details = new ArrayList<String>();
            ArrayList<String> _skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (_skus != null) {
                for (String _sku : _skus) {
                    JSONObject _listing = catalogue().get(_sku);
                    if (_listing != null && type.equals(_listing.optString("type"))) {
                        _details.add(_listing.toString());
                    }
                }
            }
            Bundle _bundle = response(RESULT_OK);
            _bundle.putStringArrayList("DETAILS_LIST", _details);
            return _bundle;
        }

        /**
         * No checkout exists here: a product of the catalogue is refused as billing unavailable,
         * so nothing is bought and nothing is charged.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // The store's service answers a purchasable product with RESULT_OK and a BUY_INTENT
            // pending intent; here a listed product the app does not yet own gets code 3 and no
            // intent.
            JSONObject _listing = catalogue().get(sku);
            if (!isSupported(apiVersion, type) || _listing == null || !type.equals(_listing.optString("type"))) {
                return response(RESULT_ITEM_UNAVAILABLE);
            }
            synchronized (StandInBillingService.class) {
                for (OwnedPurchase _owned : s_Purchases) {
                    if (_owned.packageName.equals(packageName) && _owned.sku.equals(sku)) {
                        return response(RESULT_ITEM_ALREADY_OWNED);
                    }
                }
            }
            Log.i(TAG, "No payment can be taken: " + sku + " is not bought.");
            return response(RESULT_BILLING_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (!isSupported(apiVersion, type)) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }
            ArrayList<String> _skus = new ArrayList<String>();
            ArrayList<String> _data = new ArrayList<String>();
            ArrayList<String> _signatures = new ArrayList<String>();
            synchronized (StandInBillingService.class) {
                for (OwnedPurchase _owned : s_Purchases) {
                    if (_owned.packageName.equals(packageName) && _owned.type.equals(type)) {
                        _skus.add(_owned.sku);
                        _data.add(_owned.json);
                        // The store signs each purchase record; here every signature is an empty
                        // string.
                        _signatures.add("");
                    }
                }
            }
            Bundle _bundle = response(RESULT_OK);
            _bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", _skus);
            _bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", _data);
            _bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", _signatures);
            return _bundle;
        }

        /**
         * Removes an owned in-app product; subscriptions and unknown tokens are not owned items.
         */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StandInBillingService.class) {
                Iterator<OwnedPurchase> _it = s_Purchases.iterator();
                while (_it.hasNext()) {
                    OwnedPurchase _owned = _it.next();
                    if (_owned.packageName.equals(packageName) && _owned.token.equals(purchaseToken) && "inapp".equals(_owned.type)) {
                        _it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            // This always answers code 3, where the store answers a subscription upgrade with a
            // buy intent.
            return response(RESULT_BILLING_UNAVAILABLE);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
            return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            // This always answers code 3 with no lists, where the store returns the app's recent
            // purchases, including consumed or expired ones.
            return response(RESULT_BILLING_UNAVAILABLE);
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            return isBillingSupported(apiVersion, packageName, type);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return m_Binder;
    }
}
