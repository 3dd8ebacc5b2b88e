/*
 * Runs the in-app purchase flow on top of the billing helper: billing setup, a store inventory
 * query, the purchase flow, server-side receipt validation, consumption, and then analytics
 * reporting and a resync of the user's data. init creates the helper and must run before
 * requestProducts, and purchases only launch after an inventory query has succeeded. Validation is
 * asynchronous: validateReceipt hands the purchase to the product controller, and the answer
 * returns through notify as type 652, which leads to consumption and finally onConsumeDone. The
 * purchase in progress is kept in m_StandbyPurchase and its validated receipt in m_CurrentReceipt,
 * and onConsumeDone resets both when it runs to its end. UnlockBook separately decides whether a
 * book is opened, downloaded, read or bought with credits.
 */
package com.obsazo.dsh_64.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.inappbilling.IabHelper;
import com.obsazo.dsh_64.inappbilling.IabResult;
import com.obsazo.dsh_64.inappbilling.Inventory;
import com.obsazo.dsh_64.inappbilling.Purchase;
import com.obsazo.dsh_64.inappbilling.SkuDetails;
import com.obsazo.dsh_64.modals.ConfirmationTokenPurchaseDialog;
import com.obsazo.dsh_64.modals.PromoDialog;
import com.evtetec.AccessLevel;
import com.evtetec.Book;
import com.evtetec.ProductBundle;
import com.evtetec.ReceiptValidation;
import com.evtetec.User;
import com.fusepowered.FuseSDK;
import com.fusepowered.util.VerifiedPurchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main menu activity reaches this class through ShopListener, and ContentManager delivers
 * server results to it through notify.
 */
public class ShopManager implements MainMenuActivity.ShopListener, ContentManager.NotificationListener {

    public final String TAG = getClass().getName();

    /**
     * onShopInitDone fires when billing setup succeeds, or at once from registerListener if setup
     * is already done; onProductAvailable fires after each successful inventory query.
     */
    public interface EventListener {
        void onProductAvailable();
        void onShopInitDone();
    }

    /**
     * Error description the validation server returns for a receipt it has already processed;
     * notify compares against it so that such a purchase is still consumed.
     */
    private final String ERROR_ALREADY_PURCHASED = "ERROR_VIP_TRANSACTION_ALREADY_PROCESSED";

    private EventListener m_Listener;
    private Activity m_Activity;
    private IabHelper m_IABHelper;
    /**
     * The purchase waiting for validation and consumption, set by the inventory query or by a
     * finished purchase flow and read when consuming.
     */
    private Purchase m_StandbyPurchase;
    /**
     * Receipt from the last successful validation; onConsumeDone reads it to choose the dialog and
     * to update the currency count.
     */
    private ReceiptValidation m_CurrentReceipt;

    /**
     * SKU to store details, filled by the inventory query and read by getProduct and
     * registerTransactionToDMO; init replaces it with an empty map whenever it rebuilds the
     * helper.
     */
    private HashMap<String, SkuDetails> m_ProductDetails;

    // public key for google play services
    private final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * True while no purchase flow is running; purchase clears it and the purchase-finished
     * callback sets it again, so a second tap during a flow is only logged.
     */
    private boolean m_IsPurchaseDone = true;

    /**
     * Set only by a successful inventory query; until then purchase shows the shop-init error
     * alert instead of launching a flow.
     */
    private boolean m_IsPurchaseSetup = false;
    /**
     * Set by the setup callback; refreshProductDetails clears it to force init to run setup again.
     */
    private boolean m_IsIabSetup = false;

    private static ShopManager m_Instance;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static ShopManager getInstance() {
        if(m_Instance == null) {
            m_Instance = new ShopManager();
        }
        return  m_Instance;
    }

    /**
     * Every instance registers itself for notifications here, so it receives the 652 validation
     * results.
     */
    public ShopManager() {
        ContentManager.addNotificationListener(this);
    }

    /**
     * Keeps the activity for later purchase flows, and builds a new helper and product map only
     * when billing is not set up yet. The final cast requires the current activity to be a
     * MainMenuActivity, otherwise a ClassCastException is thrown.
     */
    public void init(final Activity i_Activity) {
        m_Activity = i_Activity;
        if(!m_IsIabSetup) {
            m_ProductDetails = new HashMap<String, SkuDetails>();
            m_IABHelper = new IabHelper(m_Activity, base64EncodedPublicKey);
            // Setup completes asynchronously, so isInit stays false until this callback reports
            // success.
            m_IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        m_IsIabSetup = false;
                        Log.d(TAG, "In-app Billing setup failed: " + result);
                    } else {
                        m_IsIabSetup = true;
                        Log.d(TAG, "In-app Billing is set up OK");
                        if (m_Listener != null) {
                            m_Listener.onShopInitDone();
                        }

                    }
                }
            });
        }

        // register as the shop listener of the main menu activity
        ((MainMenuActivity)RefManager.getInstance().getCurrentActivity()).registerShopListener(this);
    }

    /**
     * When setup has already finished, the listener is called at once, so i_Listener must not be
     * null in that case; otherwise the setup callback calls it later.
     */
    public void registerListener(EventListener i_Listener) {
        m_Listener = i_Listener;
        if(m_IsIabSetup) {
            m_Listener.onShopInitDone();
        }
    }

    /**
     * Clearing the flag makes init build a fresh helper and an empty product map, then run setup
     * again.
     */
    public void refreshProductDetails() {
        m_IsIabSetup = false;
        init(RefManager.getInstance().getCurrentActivity());
    }

    public void removeListener() {
        m_Listener = null;
    }

    /**
     * Needs the helper from init. The SKU list only reaches the query when the user agent contains
     * "Android"; in the other branch it only feeds the log line.
     */
    public void requestProducts(List<String> i_ProductSkuList) {
        Log.v(TAG, i_ProductSkuList.size() + " products to fetch.");

        if(InitializationManager.USER_AGENT.contains("Android")) {
            m_IABHelper.queryInventoryAsync(true, i_ProductSkuList, mQueryFinishedListener);
        } else {
            m_IABHelper.queryInventoryAsync(mQueryFinishedListener);
        }
    }

    /**
     * Returns null for a SKU that the last inventory query did not return.
     */
    public SkuDetails getProduct(String i_Sku) {
        return m_ProductDetails.get(i_Sku);
    }

    /**
     * Both flows pass 10001 as the request code and report to mPurchaseFinishedListener, which
     * continues with receipt validation.
     */
    public void purchase(ProductBundle i_Bundle, boolean i_isSub) {
        // we first check if the purchase manager is
        // initialized in the google play services
        if(m_IsPurchaseSetup) {
            if(m_IsPurchaseDone) {
                m_IsPurchaseDone = false;
                if (i_isSub) {
                    Log.v(TAG, "Purchasing a subscription...");
                    m_IABHelper.launchSubscriptionPurchaseFlow(m_Activity, i_Bundle.getGoogleProductId(), 10001, mPurchaseFinishedListener);
                } else {
                    Log.v(TAG, "Purchasing a purchase...");
                    m_IABHelper.launchPurchaseFlow(m_Activity, i_Bundle.getGoogleProductId(), 10001, mPurchaseFinishedListener, "");
                }
            }
            else {
                Log.v(TAG, "Purchase still in progress...");
            }
        }
        else {
            // alert "we couldn't initialize in google play"
            // show the alert
            AlertManager.getInstance().show(AlertManager.ALERT_TYPE.SHOP_INIT_ERROR, null, m_Activity);
        }
    }

    public boolean isInit() {
        return m_IsIabSetup;
    }

    /**
     * On success this enables purchases, copies every SKU's details into m_ProductDetails,
     * notifies the listener, and then validates at most one owned purchase, because of the break.
     * A subscription is skipped when the current user is already a subscriber. For example, with a
     * held subscription and an unconsumed token pack, the subscription is skipped and the token
     * pack is validated. Any other owned purchases wait for a later query.
     */
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
        new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // A failed query leaves m_IsPurchaseSetup unchanged, so purchases stay blocked if no
            // query has succeeded yet.
            if (result.isFailure()) {
                Log.v(TAG, "Error on inventory query : " + result.getMessage());
            } else {
                m_IsPurchaseSetup = true;

                Log.v(TAG, "---------------------------------------------------------------------------");
                Log.v(TAG, "SKU found: " + inventory.mSkuMap.size());
                for(SkuDetails _skuDetail : inventory.mSkuMap.values()) {
                    Log.v(TAG, ":: " + _skuDetail.getSku() + " : " + _skuDetail.getPrice() + " [" + _skuDetail.getTitle() + "]");
                    // A SKU returned again overwrites its earlier details.
                    m_ProductDetails.put(_skuDetail.getSku(), _skuDetail);
                }
                if(m_Listener != null) {
                    m_Listener.onProductAvailable();
                }
                Log.v(TAG, "---------------------------------------------------------------------------");
                Log.v(TAG, "Purchase found: " + inventory.mPurchaseMap.size());
                for(Purchase _purchase : inventory.mPurchaseMap.values()) {
                    if(_purchase.getItemType().equals("subs")) {
                        // skip subscriptions the current user already has
                        if(RefManager.getInstance().getUserController().GetCurrentUser().getSubscriber()) {
                            continue;
                        }
                    }
                    Log.v(TAG, "Validate " + _purchase.getSku() + " before consuming");
                    m_StandbyPurchase = _purchase;
                    validateReceipt(_purchase);
                    break;
                }
                Log.v(TAG, "---------------------------------------------------------------------------");

            }
        }
    };


    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The flag is reset before the result is checked, so a failed or cancelled flow still
            // allows a new purchase.
            m_IsPurchaseDone = true;
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }
            else {
                Log.v(TAG, purchase.getSku() + " successfully purchased.");
                // The purchase is stored so that notify or onValidateReceiptComplete can consume
                // it once the server answers.
                m_StandbyPurchase = purchase;
                validateReceipt(purchase);
            }
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.v(TAG, "In callback.");
            if (result.isSuccess()) {
                Log.d(TAG, purchase.getSku() + " successfully consumed.");
            }
            else {
                Log.d(TAG, "Error consuming: " + result);
            }

            // Called whether or not consumption succeeded, so the analytics and sync steps run in
            // both cases.
            onConsumeDone(purchase);
        }
    };

    /**
     * Handles only type 652, and other types fall through. A receipt continues to consumption.
     * Otherwise the error is logged, and a purchase the server reports as already processed is
     * consumed anyway.
     */
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        switch (i_NotificationType) {
            // receipt validation result
            case 652:
                ReceiptValidation _receipt = (ReceiptValidation) i_Data.get("receipt_validation");
                if(_receipt != null) {
                    onValidateReceiptComplete(_receipt);
                }
                else {
                    com.evtetec.Error _error = (com.evtetec.Error) i_Data.get("error");
                    if(_error != null) {
                        Log.v(TAG, "Error: " + _error.getErrorType() + " -- " + _error.getErrorCode() + " -- " + _error.getErrorDescription());
                    }

                    // The null check on _error comes first, so a missing error object skips the
                    // comparison.
                    if(_error != null && _error.getErrorDescription().equals(ERROR_ALREADY_PURCHASED) && m_StandbyPurchase != null) {
                        // consume
                        Log.v(TAG, "Start consuming...");
                        try {
                            m_IABHelper.consumeAsync(m_StandbyPurchase, mConsumeFinishedListener);
                        } catch (Exception e) {
                            Log.v(TAG, e.toString());
                        }
                    }
                    // Ends the loading started in validateReceipt; on the success path,
                    // onConsumeDone stops it instead.
                    ModalManager.getInstance().stopLoading();
                }
                break;
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onResult : " + requestCode + " - " + resultCode);
    }

    @Override
    public IabHelper getIABHelper() {
        return m_IABHelper;
    }

    /**
     * Shows the loading modal and sends the SKU, order id, raw purchase JSON, subscription flag
     * and signature to the product controller; the outcome arrives later through notify with type
     * 652.
     */
    private void validateReceipt(Purchase i_Purchase) {
        ModalManager.getInstance().startLoading();
        Log.v(TAG, "validateReceipt: ");
        Log.v(TAG, "sku: " + i_Purchase.getSku());
        Log.v(TAG, "order id: " + i_Purchase.getOrderId());
        Log.v(TAG, "is sub: " + String.valueOf(i_Purchase.getItemType().equals("subs")));
        Log.v(TAG, "signature: " + i_Purchase.getSignature());
        Log.v(TAG, "---------------------------------------------------------------------------");
        RefManager.getInstance().getProductController().ValidateGoogleReceipt(
                i_Purchase.getSku(),
                i_Purchase.getOrderId(),
                i_Purchase.getOriginalJson(),
                i_Purchase.getItemType().equals("subs"),
                i_Purchase.getSignature());
    }

    /**
     * The action is logged with the receipt's token count and bundle id, tagged as a consumable
     * from the shop screen whatever the product type. If no purchase is on standby, the receipt is
     * stored but nothing is consumed, so onConsumeDone does not run.
     */
    private void onValidateReceiptComplete(ReceiptValidation i_Receipt) {
        Log.v(TAG, "Successfully validated.");
        // DMO purchase callback
        DMOManager.getInstance().logInAppCurrencyAction("tokens", i_Receipt.getTokenReceived(), i_Receipt.getProductBundleId(), "token_purchase", "consumable", "shop_screen");

        m_CurrentReceipt = i_Receipt;
        if(m_StandbyPurchase != null) {
            // consume
            Log.v(TAG, "Start consuming...");
            try {
                m_IABHelper.consumeAsync(m_StandbyPurchase, mConsumeFinishedListener);
            } catch (Exception e) {
                Log.v(TAG, e.toString());
            }
        }
    }

    /**
     * Reports the purchase to analytics and Fuse, resyncs the user, profiles and books, stops
     * loading, and then chooses a dialog from the receipt. With 20 credits in the profile and 50
     * tokens received, Fuse is told the new balance is 70.
     */
    private void onConsumeDone(Purchase i_Purchase) {

        Log.v(TAG, "On consume done");
        // we need to register the purchase to DMO and fuse
        registerTransactionToDMO(i_Purchase);
        FuseSDK.registerInAppPurchase(castToVerifiedPurchase(i_Purchase));
        if(m_CurrentReceipt != null) {
            FuseSDK.registerCurrency(1, DSHContentHelper.getCurrentUserProfile().getCredits() + m_CurrentReceipt.getTokenReceived());
        }


        RefManager.getInstance().getUserController().SyncUserFromServer();
        RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
        RefManager.getInstance().getBookController().SyncUserBookWithServer();

        // stop loading
        ModalManager.getInstance().stopLoading();
        if(m_CurrentReceipt != null)
        {
            Log.v(TAG, "Receipt is valid.");
            // Tokens or books take precedence: a receipt with 0 tokens, 0 books and a new
            // subscriber goes to the promo branch instead.
            if(m_CurrentReceipt.getTokenReceived() > 0 || m_CurrentReceipt.getBooksEntitled() > 0) {
                Log.v(TAG, "Show token interstitial!");
                // handle if the purchased is for token
                // pass the tokens and books received to the confirmation dialog
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put(ConfirmationTokenPurchaseDialog.KEY_TOKENS, m_CurrentReceipt.getTokenReceived());
                param.put(ConfirmationTokenPurchaseDialog.KEY_BOOKS, m_CurrentReceipt.getBooksEntitled());

                // we show the dialog
                ModalManager.getInstance().show(ModalManager.MODAL_TYPE.CONFIRM_PURCHASE, param);
            }
            else if(m_CurrentReceipt.getIsNewSubscriber()) {
                // handle if it's from subscription
                // show subscription success promo
                Log.v(TAG, "Show sub interstitial!");

                // this will show the promo dialog for a new subscriber
                // check if there is a fuse available
                Map<String, String> _map = FuseManager.getInstance().getMapFrom(FuseManager.PARAMETER.SUBSCRIPTION_SUCCESS.getValue());

                // The promo appears only when Fuse holds a subscription-success map whose banner
                // id the banner controller knows. When the banner is missing, the method returns
                // here, before dispatching 807 and before resetting the stored purchase and
                // receipt.
                if(_map != null)
                {
                    // get map fuse from fuse manager
                    HashMap<String, String> _fuseParam = new HashMap<String, String>(_map);

                    // check if banner id from fuse exists
                    if(RefManager.getInstance().getBannerController().GetBanner(_fuseParam.get("banner-id")) == null)
                    {
                        return;
                    }

                    // set map to be sent as argument to the dialog
                    HashMap<String, Object> _dialogParam = new HashMap<String, Object>();
                    _dialogParam.put(PromoDialog.KEY_FUSE_PARAM, _fuseParam);

                    // call for the show of the dialog
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.PROMO, _dialogParam);
                }
            }
            else {
                // show nothing
                Log.v(TAG, "Show nothing");
            }
          // purchase transaction complete
          ContentManager.dispatchNotification(807, null);
        }
        else {
            Log.v(TAG, "Receipt is NOT valid");
        }

        // Resets both fields so that the next validation starts without the previous purchase or
        // receipt.
        m_StandbyPurchase = null;
        m_CurrentReceipt = null;
    }

    /**
     * Builds the payment_action event: one item with count 1, plus currency, item type, a subtype
     * of durable for subscriptions and consumable otherwise, and a negated price with every
     * character other than digits and dots stripped, so "$4.99" becomes "-4.99".
     */
    private void registerTransactionToDMO(Purchase i_Purchase) {
        HashMap<String, String> _map = new HashMap<String, String>();
        JSONArray _itemArray = new JSONArray();
        HashMap<String, String> _itemMap = new HashMap<String, String>();
        _itemMap.put("item_count", "1");
        _itemMap.put("item_id", i_Purchase.getSku());
        JSONObject _itemJSON = new JSONObject(_itemMap);
        _itemArray.put(_itemJSON);

        // If the SKU has no stored details, the lookup at the first put throws and the catch
        // leaves the map empty, but the event is still logged.
        try {
            _map.put("currency", m_ProductDetails.get(i_Purchase.getSku()).getPriceCurrencyCode());
            _map.put("item", _itemArray.toString());
            _map.put("type", i_Purchase.getItemType());
            _map.put("subtype", i_Purchase.getItemType().equals("subs") ? "durable" : "consumable");
            _map.put("amount_paid", "-" + m_ProductDetails.get(i_Purchase.getSku()).getPrice().replaceAll("[^\\d.]", "")); // purchase price
            _map.put("locale", "en_US");
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }

        JSONObject _json = new JSONObject(_map);
        Log.v(TAG, "JSON: " + _json.toString());
        // we log the transaction
        DMOManager.getAnalyticsInstance().logAnalyticsEventWithContext("payment_action", _json);
    }

    /**
     * Copies the purchase fields into Fuse's VerifiedPurchase, with the numeric purchase state
     * passed as a string.
     */
    private VerifiedPurchase castToVerifiedPurchase(Purchase i_Purchase) {
        return new VerifiedPurchase(
                String.valueOf(i_Purchase.getPurchaseState()),
                i_Purchase.getToken(),
                i_Purchase.getSku(),
                i_Purchase.getOrderId(),
                i_Purchase.getPurchaseTime(),
                i_Purchase.getDeveloperPayload()
        );
    }

    /**
     * An owned book that is downloaded is opened through notification 14. An owned book that is
     * not downloaded is moved to the top of My Books, synced and queued for download if it is not
     * queued yet. A book that is not owned is read directly by subscribers and VIPs. Any other
     * user sees the subscriber-only alert, or the not-enough-token alert, or buys the book with
     * credits.
     */
    public void UnlockBook(Context _currentContext, Book _book, String fromSection) {
        Book _selectedBook = _book;
        User _currentUser = RefManager.getInstance().getUserController().GetCurrentUser();
        Log.v(TAG, "Purchase");
        if(RefManager.getInstance().getBookController().IsBookOwned(_selectedBook))
        {
            Log.v(TAG, "Book is owned");
            if(RefManager.getInstance().getBookController().IsBookDownloaded(_selectedBook))
            {
                // open the downloaded book
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("book", _selectedBook);
                ContentManager.dispatchNotification(14, data);
            }
            else
            {
                Log.v(TAG, "Download book");

                // start loading
                ModalManager.getInstance().startLoading();

                // should be moving it to Top of My Books List
                RefManager.getInstance().getBookController().MoveBookToTopOfMyBooks(_selectedBook.getId());
                RefManager.getInstance().getBookController().SyncUserBookWithServer();

                // check first if we are still queuing for book
                if(!DownloadManager.getInstance().getQueue().IsBookInDownloadQueue(_selectedBook))
                {
                    // queue the download
                    DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_selectedBook, false);
                }
            }
        } else {
            // check if the current user has permission to read the book
            if(_currentUser.getSubscriber() || _currentUser.getVip())
            {
                Log.v(TAG, "Read book");
                HashMap<String, Object> _book_param = new HashMap<String, Object>();
                _book_param.put("book", _selectedBook);

                ModalManager.getInstance().startLoading();
                RefManager.getInstance().getBookController().ReadBook(_selectedBook);
            }
            else
            {
                // we check why user shouldn't read the book
                // start from top. If the book is subscriber
                // only
                if(_selectedBook.getAccessLevel() == AccessLevel.SUBSCRIBERONLY)
                {
                    AlertManager.getInstance().show(AlertManager.ALERT_TYPE.SUBSCRIBER_ONLY, null, _currentContext);
                }
                // cost is higher than what the actual credits of the current user
                else if(_selectedBook.getPriceInCredits() > DSHContentHelper.getCurrentUserProfile().getCredits())
                {
                    // not enough token
                    AlertManager.getInstance().show(AlertManager.ALERT_TYPE.NOT_ENOUGH_TOKEN, null, _currentContext);
                }
                else
                {
                    // buy the book
                    // start loading
                    ModalManager.getInstance().startLoading();

                    // we add this log if the user is proceeding to purchase the book outright
                    DMOManager.getInstance().logInAppCurrencyAction("tokens", _selectedBook.getPriceInCredits(), _selectedBook.getIsbn13(), "books", "durable", "bk#" + _selectedBook.getIsbn13() + "_" + fromSection);

                    // call API
                    RefManager.getInstance().getBookController().PurchaseBook(_selectedBook);
                }
            }
        }
    }
}
