/*
 * Wraps the bound billing service behind callbacks. startSetup must end in success first, because
 * every query, purchase and consume checks m_SetupDone and otherwise answers
 * HELPER_ERROR_NOT_SET_UP. Queries and consumption each start a fresh thread, call the service,
 * then post the listener call through m_MainHandler. A purchase is split across two calls:
 * launchPurchaseFlow records the request code, item type and listener in fields. The activity must
 * then pass its onActivityResult arguments to handleActivityResult, which matches them against
 * those fields and reports once. m_Service, m_SetupDone and m_SubscriptionsSupported are shared by
 * all of these paths.
 */
package com.obsazo.dsh_64.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the in-app billing service (version 3 of its interface): binds the service, lists
 * products and owned purchases, runs the purchase flow and consumes purchases. Queries and
 * consumption run on a worker thread; every listener is called on the main thread.
 *
 * Purchases are not checked against a key here: the app sends each receipt with its signature to
 * the server (ProductController.ValidateGoogleReceipt), which grants nothing for a receipt it
 * does not accept.
 */
public class IabHelper {

    /**
     * Named after the runtime class; only the refusal log in launchPurchaseFlow uses it.
     */
    private final String TAG = getClass().getName();

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These codes arrive in the service's bundles and are passed to listeners unchanged;
     * getResponseDesc turns any of them into text.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Failures found by this helper, below zero so they never match a service code
    public static final int HELPER_ERROR_NOT_SET_UP = -1;
    public static final int HELPER_ERROR_REMOTE = -2;
    public static final int HELPER_ERROR_BAD_RESPONSE = -3;
    public static final int HELPER_ERROR_SEND_INTENT = -4;
    public static final int HELPER_ERROR_SUBSCRIPTIONS_UNAVAILABLE = -5;
    public static final int HELPER_ERROR_INVALID_CONSUMPTION = -6;

    /**
     * Sent to the service as the product type and stored in each Purchase and SkuDetails;
     * consumeAsync compares a purchase's type with ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // The service's interface: its version, bind action and bundle keys
    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Read only through getResponseCode, which treats a missing entry as success.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present in a getPurchases answer while more owned purchases remain; queryPurchases sends it
     * back to get the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Not posted through m_MainHandler: it runs on the caller's thread for early failures in
     * startSetup, and on the connection callback's thread otherwise.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * The inventory is null when the result is a failure.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Called synchronously from launchPurchaseFlow when the flow cannot start, otherwise from
     * handleActivityResult.
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * The purchase is null when the result is a failure.
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The purchase is passed back as given, so one listener can tell several consume calls apart.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context outlives any activity, so the bound connection does not hold a
     * screen alive.
     */
    private final Context m_Context;
    /**
     * Worker threads post listener calls here, so those listeners run on the main thread.
     */
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService m_Service;
    /**
     * Set only after in-app billing is confirmed supported.
     */
    private boolean m_SetupDone = false;
    /**
     * Decides whether inventory queries cover subscriptions and whether the subscription flow may
     * start.
     */
    private boolean m_SubscriptionsSupported = false;

    // The purchase flow waiting for its activity result
    private int m_RequestCode = -1;
    private String m_PurchasingItemType;
    private OnIabPurchaseFinishedListener m_PurchaseListener;

    /**
     * @param i_Base64PublicKey the store's public key of the app; not used here (see the class
     *                          comment)
     */
    public IabHelper(Context i_Context, String i_Base64PublicKey) {
        // Only the application context is kept; the key argument is ignored.
        m_Context = i_Context.getApplicationContext();
    }

    /**
     * Binds the service that answers the billing action and checks that it supports in-app
     * products; subscriptions are checked too and only enable the subscription flow. Without such
     * a service the listener gets BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener i_Listener) {
        // The first service that answers the bind action is chosen, and the intent is made
        // explicit with its component, as binding a service on newer Android versions requires.
        Intent _intent = new Intent(BIND_ACTION);
        List<ResolveInfo> _services = m_Context.getPackageManager().queryIntentServices(_intent, 0);
        if (_services == null || _services.isEmpty()) {
            i_Listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device."));
            return;
        }
        ServiceInfo _serviceInfo = _services.get(0).serviceInfo;
        _intent.setComponent(new ComponentName(_serviceInfo.packageName, _serviceInfo.name));

        ServiceConnection _connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                m_Service = IInAppBillingService.Stub.asInterface(service);
                if (m_Service == null) {
                    i_Listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The billing service gave no interface."));
                    return;
                }
                String _packageName = m_Context.getPackageName();
                try {
                    // If in-app products are unsupported, setup ends with the service's code and
                    // m_SetupDone stays false, so every later call fails with
                    // HELPER_ERROR_NOT_SET_UP.
                    int _response = m_Service.isBillingSupported(API_VERSION, _packageName, ITEM_TYPE_INAPP);
                    if (_response != BILLING_RESPONSE_RESULT_OK) {
                        i_Listener.onIabSetupFinished(new IabResult(_response, "In-app billing is not supported."));
                        return;
                    }
                    // The subscription check never fails setup: any code other than OK just leaves
                    // subscriptions off.
                    m_SubscriptionsSupported = m_Service.isBillingSupported(API_VERSION, _packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    i_Listener.onIabSetupFinished(new IabResult(HELPER_ERROR_REMOTE, "The billing service failed during setup."));
                    return;
                }
                // Set before the listener runs, so the listener can start a query at once.
                m_SetupDone = true;
                i_Listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                m_Service = null;
            }
        };

        // A false return means no connection callback will come, so the listener is answered here
        // instead.
        if (!m_Context.bindService(_intent, _connection, Context.BIND_AUTO_CREATE)) {
            i_Listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The billing service could not be bound."));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener i_Listener) {
        // Asks for the listings of owned SKUs, with no extra SKUs.
        queryInventoryAsync(true, null, i_Listener);
    }

    /**
     * Lists the owned purchases of both types and, when asked, the listings of the owned SKUs and
     * of i_MoreSkus. Each SKU is asked for under both types; the service lists it under its own.
     */
    public void queryInventoryAsync(final boolean i_QuerySkuDetails, final List<String> i_MoreSkus,
                                    final QueryInventoryFinishedListener i_Listener) {
        // Each call gets its own thread; nothing orders concurrent queries against each other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory _inventory = new Inventory();
                int _response;
                // Even this failure is posted, so the listener always runs on the main thread.
                if (!m_SetupDone) {
                    _response = HELPER_ERROR_NOT_SET_UP;
                } else {
                    try {
                        // Steps run in order (in-app purchases, in-app listings, subscription
                        // purchases, subscription listings), each only while the last returned OK,
                        // so the first failing code is the one reported. For example, if the
                        // in-app listings return 4, subscriptions are never asked and the listener
                        // gets 4 with a null inventory.
                        _response = queryPurchases(_inventory, ITEM_TYPE_INAPP);
                        if (_response == BILLING_RESPONSE_RESULT_OK && i_QuerySkuDetails) {
                            _response = querySkuDetails(_inventory, ITEM_TYPE_INAPP, i_MoreSkus);
                        }
                        if (_response == BILLING_RESPONSE_RESULT_OK && m_SubscriptionsSupported) {
                            _response = queryPurchases(_inventory, ITEM_TYPE_SUBS);
                            if (_response == BILLING_RESPONSE_RESULT_OK && i_QuerySkuDetails) {
                                _response = querySkuDetails(_inventory, ITEM_TYPE_SUBS, i_MoreSkus);
                            }
                        }
                    } catch (RemoteException e) {
                        _response = HELPER_ERROR_REMOTE;
                    } catch (JSONException e) {
                        _response = HELPER_ERROR_BAD_RESPONSE;
                    }
                }

                final IabResult _result = new IabResult(_response,
                        _response == BILLING_RESPONSE_RESULT_OK ? "Inventory refreshed." : "Inventory query failed.");
                // A partly filled inventory is dropped on any failure.
                final Inventory _answer = _result.isSuccess() ? _inventory : null;
                m_MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        i_Listener.onQueryInventoryFinished(_result, _answer);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity i_Activity, String i_Sku, int i_RequestCode,
                                   OnIabPurchaseFinishedListener i_Listener, String i_ExtraData) {
        launchPurchaseFlow(i_Activity, i_Sku, ITEM_TYPE_INAPP, i_RequestCode, i_Listener, i_ExtraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity i_Activity, String i_Sku, int i_RequestCode,
                                               OnIabPurchaseFinishedListener i_Listener) {
        // Subscriptions are bought with empty extra data.
        launchPurchaseFlow(i_Activity, i_Sku, ITEM_TYPE_SUBS, i_RequestCode, i_Listener, "");
    }

    /**
     * Asks the service for the checkout screen of the SKU and starts it for a result, which the
     * activity hands back through handleActivityResult. A refusal from the service ends the flow at
     * once with its response code.
     */
    private void launchPurchaseFlow(Activity i_Activity, String i_Sku, String i_ItemType, int i_RequestCode,
                                    OnIabPurchaseFinishedListener i_Listener, String i_ExtraData) {
        // These checks answer synchronously, on the caller's thread, before the service is asked.
        if (!m_SetupDone) {
            i_Listener.onIabPurchaseFinished(new IabResult(HELPER_ERROR_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(i_ItemType) && !m_SubscriptionsSupported) {
            i_Listener.onIabPurchaseFinished(new IabResult(HELPER_ERROR_SUBSCRIPTIONS_UNAVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle _buyIntentBundle = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), i_Sku, i_ItemType, i_ExtraData);
            int _response = getResponseCode(_buyIntentBundle);
            if (_response != BILLING_RESPONSE_RESULT_OK) {
                Log.v(TAG, "Unable to buy " + i_Sku + ": " + getResponseDesc(_response));
                i_Listener.onIabPurchaseFinished(new IabResult(_response, "Unable to buy item."), null);
                return;
            }
            // The service's checkout screen arrives as a pending intent under BUY_INTENT.
            PendingIntent _pendingIntent = _buyIntentBundle.getParcelable(BUY_INTENT);
            // Recorded before starting the screen, so handleActivityResult can match the result. A
            // second launch before that result replaces them, and the first listener is never
            // called.
            m_RequestCode = i_RequestCode;
            m_PurchasingItemType = i_ItemType;
            m_PurchaseListener = i_Listener;
            // The request code must be the one the activity later hands to handleActivityResult.
            i_Activity.startIntentSenderForResult(_pendingIntent.getIntentSender(), i_RequestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener makes handleActivityResult return false for any later result
            // with this request code.
            m_PurchaseListener = null;
            i_Listener.onIabPurchaseFinished(new IabResult(HELPER_ERROR_SEND_INTENT, "The checkout screen could not be started."), null);
        } catch (RemoteException e) {
            // Only getBuyIntent throws this, and it runs before the flow fields are set, so there
            // is nothing to clear.
            i_Listener.onIabPurchaseFinished(new IabResult(HELPER_ERROR_REMOTE, "The billing service failed to start the purchase."), null);
        }
    }

    /**
     * Returns false for a result that is not the one of the purchase flow in progress; otherwise
     * reports the purchase (or why there is none) to the flow's listener and returns true.
     */
    public boolean handleActivityResult(int i_RequestCode, int i_ResultCode, Intent i_Data) {
        // A result is taken only when its request code matches and a flow is still waiting for it.
        if (i_RequestCode != m_RequestCode || m_PurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener _listener = m_PurchaseListener;
        // Cleared before any listener call, so each flow is reported once; a repeated result
        // returns false.
        m_PurchaseListener = null;

        if (i_Data == null) {
            _listener.onIabPurchaseFinished(new IabResult(HELPER_ERROR_BAD_RESPONSE, "The purchase result holds no data."), null);
            return true;
        }
        // Missing extras count as OK here, so the result code below decides the outcome.
        int _response = getResponseCode(i_Data.getExtras());

        // Success needs both the activity's RESULT_OK and a service code of OK.
        if (i_ResultCode == Activity.RESULT_OK && _response == BILLING_RESPONSE_RESULT_OK) {
            String _purchaseData = i_Data.getStringExtra(INAPP_PURCHASE_DATA);
            String _signature = i_Data.getStringExtra(INAPP_DATA_SIGNATURE);
            try {
                if (_purchaseData == null) {
                    // Missing purchase data is reported the same way as data that cannot be
                    // parsed.
                    throw new JSONException("no purchase data");
                }
                // The item type comes from the launch, as the result itself does not carry it.
                Purchase _purchase = new Purchase(m_PurchasingItemType, _purchaseData, _signature);
                _listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), _purchase);
            } catch (JSONException e) {
                _listener.onIabPurchaseFinished(new IabResult(HELPER_ERROR_BAD_RESPONSE, "The purchase data could not be read."), null);
            }
        } else if (i_ResultCode == Activity.RESULT_CANCELED) {
            // The service's code wins when it is not OK; otherwise a cancel is reported as
            // USER_CANCELED. For example, RESULT_CANCELED carrying code 7 reaches the listener as
            // 7, ITEM_ALREADY_OWNED.
            _listener.onIabPurchaseFinished(new IabResult(
                    _response != BILLING_RESPONSE_RESULT_OK ? _response : BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
        } else {
            // Any other result code gives the service's code when it is not OK, or else
            // BILLING_RESPONSE_RESULT_ERROR, which is 6.
            _listener.onIabPurchaseFinished(new IabResult(
                    _response != BILLING_RESPONSE_RESULT_OK ? _response : BILLING_RESPONSE_RESULT_ERROR, "Purchase failed."), null);
        }
        return true;
    }

    /**
     * Only in-app products are consumed; a subscription gets HELPER_ERROR_INVALID_CONSUMPTION.
     */
    public void consumeAsync(final Purchase i_Purchase, final OnConsumeFinishedListener i_Listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult _result;
                // Checks run in this order: setup, then item type, then token; only a purchase
                // passing all three reaches the service.
                if (!m_SetupDone) {
                    _result = new IabResult(HELPER_ERROR_NOT_SET_UP, "Billing is not set up.");
                } else if (!ITEM_TYPE_INAPP.equals(i_Purchase.getItemType())) {
                    _result = new IabResult(HELPER_ERROR_INVALID_CONSUMPTION, "Items of type " + i_Purchase.getItemType() + " can't be consumed.");
                } else if (TextUtils.isEmpty(i_Purchase.getToken())) {
                    _result = new IabResult(HELPER_ERROR_INVALID_CONSUMPTION, "The purchase of " + i_Purchase.getSku() + " has no token.");
                } else {
                    try {
                        int _response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), i_Purchase.getToken());
                        // The service's code is passed through, so a failed consume carries its
                        // reason, for example ITEM_NOT_OWNED.
                        _result = new IabResult(_response, (_response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + i_Purchase.getSku());
                    } catch (RemoteException e) {
                        _result = new IabResult(HELPER_ERROR_REMOTE, "The billing service failed to consume " + i_Purchase.getSku());
                    }
                }

                // A final copy is needed because the posted Runnable cannot capture the reassigned
                // _result.
                final IabResult _answer = _result;
                m_MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        i_Listener.onConsumeFinished(i_Purchase, _answer);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through the owned purchases of one type (the service sends a continuation token while
     * more remain) into the inventory.
     */
    private int queryPurchases(Inventory i_Inventory, String i_ItemType) throws RemoteException, JSONException {
        // A null token asks for the first page.
        String _continuationToken = null;
        do {
            Bundle _owned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), i_ItemType, _continuationToken);
            int _response = getResponseCode(_owned);
            if (_response != BILLING_RESPONSE_RESULT_OK) {
                return _response;
            }
            ArrayList<String> _dataList = _owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> _signatureList = _owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The item list key must be present even though only the data and signature lists are
            // read; those two must pair up index by index.
            if (!_owned.containsKey(INAPP_PURCHASE_ITEM_LIST) || _dataList == null || _signatureList == null
                    || _dataList.size() != _signatureList.size()) {
                return HELPER_ERROR_BAD_RESPONSE;
            }
            for (int i = 0; i < _dataList.size(); i++) {
                i_Inventory.addPurchase(new Purchase(i_ItemType, _dataList.get(i), _signatureList.get(i)));
            }
            // A missing token comes back null, and TextUtils.isEmpty treats null as empty, so the
            // loop ends after the last page.
            _continuationToken = _owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(_continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory i_Inventory, String i_ItemType, List<String> i_MoreSkus) throws RemoteException, JSONException {
        // Owned SKUs come from purchases already in the inventory, which is why
        // queryInventoryAsync queries purchases of a type before its listings.
        ArrayList<String> _skus = new ArrayList<String>(i_Inventory.getAllOwnedSkus(i_ItemType));
        if (i_MoreSkus != null) {
            for (String _sku : i_MoreSkus) {
                // Extra SKUs already owned are skipped, so each SKU is asked for once.
                if (!_skus.contains(_sku)) {
                    _skus.add(_sku);
                }
            }
        }
        // With nothing to ask about, the service is not called and the step counts as OK.
        if (_skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle _query = new Bundle();
        _query.putStringArrayList(ITEM_ID_LIST, _skus);
        Bundle _details = m_Service.getSkuDetails(API_VERSION, m_Context.getPackageName(), i_ItemType, _query);
        ArrayList<String> _detailsList = _details.getStringArrayList(DETAILS_LIST);
        // With no list, the service's code is reported; if that code is OK anyway, the answer
        // counts as bad.
        if (_detailsList == null) {
            int _response = getResponseCode(_details);
            return _response != BILLING_RESPONSE_RESULT_OK ? _response : HELPER_ERROR_BAD_RESPONSE;
        }
        for (String _json : _detailsList) {
            i_Inventory.addSkuDetails(new SkuDetails(i_ItemType, _json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The service may leave the code out when it is OK, and may send it as an int or a long.
     */
    private static int getResponseCode(Bundle i_Bundle) {
        // A null bundle or a missing code counts as OK.
        Object _code = i_Bundle != null ? i_Bundle.get(RESPONSE_CODE) : null;
        if (_code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (_code instanceof Integer) {
            return (Integer) _code;
        } else if (_code instanceof Long) {
            // Long codes are narrowed to int; any other type is reported as a bad response.
            return ((Long) _code).intValue();
        }
        return HELPER_ERROR_BAD_RESPONSE;
    }

    public static String getResponseDesc(int i_Code) {
        switch (i_Code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer error";
            case BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
            case HELPER_ERROR_NOT_SET_UP: return "Billing not set up";
            case HELPER_ERROR_REMOTE: return "Billing service failure";
            case HELPER_ERROR_BAD_RESPONSE: return "Bad response from the billing service";
            case HELPER_ERROR_SEND_INTENT: return "Checkout could not start";
            case HELPER_ERROR_SUBSCRIPTIONS_UNAVAILABLE: return "Subscriptions unavailable";
            case HELPER_ERROR_INVALID_CONSUMPTION: return "Invalid consumption";
            // Codes with no case fall here; for example, 2 gives "Unknown response 2".
            default: return "Unknown response " + i_Code;
        }
    }
}
