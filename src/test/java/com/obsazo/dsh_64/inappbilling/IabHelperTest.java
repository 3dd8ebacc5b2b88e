/*
 * Exercises IabHelper against the billing service bound in tests, whose recorded purchases are
 * cleared before and after every test. Each helper method wraps one asynchronous IabHelper call in
 * AtomicReferences and returns through await. await idles the main looper until the listener
 * answers or 10 seconds pass. Setup has to succeed before queries or consumption, and the last
 * test shows that a query without setup fails with HELPER_ERROR_NOT_SET_UP. Purchases are seeded
 * with recordPurchase before setup, then listed, consumed and queried again to check the service's
 * state.
 */
package com.obsazo.dsh_64.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The shop's billing helper against the billing service the app binds (the stand-in declared in
 * the manifest), as ShopManager drives it: setup, product listing, purchase, consumption.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    /**
     * The application context the helper binds with. Its package name is the one purchases are
     * recorded under.
     */
    private Application m_App;
    /**
     * A new helper for each test, so no setup state carries over; withoutSetupNothingIsAsked
     * relies on this one never being set up.
     */
    private IabHelper m_Helper;

    @Before
    public void setUp() {
        m_App = RuntimeEnvironment.getApplication();
        // Purchases are held statically by the billing service class, so they are cleared before
        // each test and again after it.
        StandInBillingService.clearPurchases();
        m_Helper = new IabHelper(m_App, "key");
    }

    @After
    public void tearDown() {
        StandInBillingService.clearPurchases();
    }

    /** Runs the main looper until the listener has answered (queries answer from a worker thread). */
    private static <T> T await(AtomicReference<T> i_Answer) throws InterruptedException {
        // The deadline is 10 seconds from now. Past it the loop stops and assertNotNull fails with
        // "no answer".
        long _end = System.currentTimeMillis() + 10000;
        while (i_Answer.get() == null && System.currentTimeMillis() < _end) {
            // Robolectric does not run the main looper by itself, so it is idled on each pass to
            // deliver the listener's answer. The 5 ms sleep gives the worker thread time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no answer", i_Answer.get());
        // The answer is read again after the assertion; callers judge its result themselves.
        return i_Answer.get();
    }

    private void setUpBilling() throws InterruptedException {
        final AtomicReference<IabResult> _setup = new AtomicReference<>();
        m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                _setup.set(result);
            }
        });
        // Fails with the helper's message if setup did not succeed, so later steps never run
        // against a helper that is not set up.
        assertTrue(await(_setup).getMessage(), _setup.get().isSuccess());
    }

    private Inventory queryInventory(String... i_Skus) throws InterruptedException {
        final AtomicReference<IabResult> _result = new AtomicReference<>();
        final AtomicReference<Inventory> _inventory = new AtomicReference<>();
        // true asks for product details as well as owned purchases, so mSkuMap is filled for the
        // given skus.
        m_Helper.queryInventoryAsync(true, Arrays.asList(i_Skus), new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                _inventory.set(inventory);
                _result.set(result);
            }
        });
        // The listener sets the inventory before the result, so once await sees the result the
        // inventory is already stored.
        assertTrue(await(_result).getMessage(), _result.get().isSuccess());
        return _inventory.get();
    }

    /**
     * Returns the result whether it succeeded or not, so callers can check both success and the
     * error response.
     */
    private IabResult consume(Purchase i_Purchase) throws InterruptedException {
        final AtomicReference<IabResult> _result = new AtomicReference<>();
        m_Helper.consumeAsync(i_Purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                _result.set(result);
            }
        });
        return await(_result);
    }

    @Test
    public void shopListsProductsAndABuyEndsUnpaid() throws Exception {
        setUpBilling();

        // Three skus are asked for, but only two are known. The unknown one is left out of mSkuMap
        // rather than failing the query.
        Inventory _inventory = queryInventory("tokens-small", "subscription-monthly", "no-such-product");
        assertEquals(2, _inventory.mSkuMap.size());
        SkuDetails _tokens = _inventory.mSkuMap.get("tokens-small");
        assertEquals("inapp", _tokens.getType());
        assertEquals("$0.99", _tokens.getPrice());
        assertEquals("USD", _tokens.getPriceCurrencyCode());
        assertEquals("subs", _inventory.mSkuMap.get("subscription-monthly").getType());
        // Nothing has been recorded yet, so nothing is owned.
        assertTrue(_inventory.mPurchaseMap.isEmpty());

        // Purchase flows are launched from an activity, and a bare Activity set up by Robolectric
        // is enough.
        Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<IabResult> _bought = new AtomicReference<>();
        final AtomicReference<Purchase> _purchase = new AtomicReference<>();
        IabHelper.OnIabPurchaseFinishedListener _listener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                _purchase.set(purchase);
                _bought.set(result);
            }
        };
        // The flow answers with a failure and a null purchase rather than completing a sale.
        // Request code 10001 is reused for the subscription below.
        m_Helper.launchPurchaseFlow(_activity, "tokens-small", 10001, _listener, "");
        assertTrue(await(_bought).isFailure());
        assertNull(_purchase.get());

        // Cleared so that await waits for the subscription flow's own answer instead of returning
        // the first one at once.
        _bought.set(null);
        m_Helper.launchSubscriptionPurchaseFlow(_activity, "subscription-monthly", 10001, _listener);
        assertTrue(await(_bought).isFailure());

        // No purchase flow waits for a result, so the activity's result is not the helper's.
        assertFalse(m_Helper.handleActivityResult(10001, Activity.RESULT_OK, null));
        // After both failed flows, nothing is owned.
        assertTrue(queryInventory("tokens-small").mPurchaseMap.isEmpty());
    }

    @Test
    public void ownedProductIsListedUntilConsumedOnce() throws Exception {
        // Recorded before setup under the app's package name. The returned token is what ties the
        // queried purchase to this record.
        String _token = StandInBillingService.recordPurchase(m_App.getPackageName(), "tokens-large", "payload-1");
        setUpBilling();

        Purchase _owned = queryInventory("tokens-large").mPurchaseMap.get("tokens-large");
        assertEquals("inapp", _owned.getItemType());
        assertEquals(_token, _owned.getToken());
        assertEquals("payload-1", _owned.getDeveloperPayload());
        assertEquals(0, _owned.getPurchaseState());
        assertTrue(_owned.getOrderId().length() > 0);
        assertTrue(_owned.getOriginalJson().contains(_token));

        // The first consumption succeeds and ends ownership. Consuming the same purchase again
        // answers BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, and the query shows nothing owned.
        assertTrue(consume(_owned).isSuccess());
        IabResult _again = consume(_owned);
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, _again.getResponse());
        assertTrue(queryInventory("tokens-large").mPurchaseMap.isEmpty());
    }

    @Test
    public void subscriptionIsOwnedButNeverConsumed() throws Exception {
        // Recorded with an empty payload. queryInventory with no skus still lists every owned
        // purchase.
        StandInBillingService.recordPurchase(m_App.getPackageName(), "subscription-monthly", "");
        setUpBilling();

        Purchase _subscription = queryInventory().mPurchaseMap.get("subscription-monthly");
        assertEquals("subs", _subscription.getItemType());
        // The helper refuses to consume a subscription with HELPER_ERROR_INVALID_CONSUMPTION, and
        // the query that follows shows it is still owned.
        assertEquals(IabHelper.HELPER_ERROR_INVALID_CONSUMPTION, consume(_subscription).getResponse());
        assertNotNull(queryInventory().mPurchaseMap.get("subscription-monthly"));
    }

    @Test
    public void withoutSetupNothingIsAsked() throws Exception {
        final AtomicReference<IabResult> _result = new AtomicReference<>();
        // The one-argument query is called on a helper whose startSetup was never run.
        m_Helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Alongside the error result, the listener receives a null inventory.
                assertNull(inventory);
                _result.set(result);
            }
        });
        assertEquals(IabHelper.HELPER_ERROR_NOT_SET_UP, await(_result).getResponse());
    }
}
