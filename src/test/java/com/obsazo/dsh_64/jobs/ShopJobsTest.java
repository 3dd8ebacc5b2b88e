package com.obsazo.dsh_64.jobs;

import static com.obsazo.dsh_64.StartHarness.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;
import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.fragments.ShopFragment;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.ShopManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The shop from the HUD's menu lists the server's bundles and promo apps with the store's prices; a buy
 * through the billing service stays unpaid; a purchase the store holds is validated by the backend and its tokens
 * reach the reader, a subscription's makes the user a subscriber; "more apps" opens the referral store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopJobsTest {
    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        // Process state and held purchases are reset before the servers start, so no earlier test
        // leaks credits or receipts.
        StartHarness.resetProcess();
        StandInBillingService.clearPurchases();
        m_Server = StartHarness.startServers();
    }

    @After
    public void tearDown() throws Exception {
        StartHarness.end(m_Controller);
        StandInBillingService.clearPurchases();
    }

    @Test
    public void theShopSellsThroughTheStoreAndTheBackendGrantsWhatTheStoreHolds() throws Exception {
        MainMenuActivity activity = launch();
        openShop(activity);
        View shop = page(activity, ShopFragment.class).getView();
        // The store's prices arrive after the names; $0.99 is the 10-token bundle's price, and the
        // wait is up to 20 s.
        assertTrue(StartHarness.waitFor(() -> texts(shop, R.id.item_pb_cost).contains("$0.99"), 20_000));
        // the server's bundles in the sections' order (subscriptions, tokens, packs) with the store's prices, its promo apps
        assertEquals(Arrays.asList("Monthly subscription", "10 tokens", "50 tokens", "Starter pack"), texts(shop, R.id.item_pb_name));
        assertEquals(Arrays.asList("$7.99", "$0.99", "$3.99", "$2.99"), texts(shop, R.id.item_pb_cost));
        // The promo apps must appear in the server's order.
        assertEquals(names(m_Server.array("promoapps"), "appName"), texts(shop, R.id.item_pa_name));

        // a buy of 10 tokens: the store takes no payment, nothing is granted
        click(shop, "10 tokens");
        StartHarness.settle(1000);
        // A buy that takes no payment must leave the backend, the receipts and the HUD all at 0.
        assertTrue(logged("StandInBillingService", "No payment can be taken: tokens-small is not bought."));
        assertTrue(logged(ShopManager.class.getName(), "Error purchasing: IabResult: Unable to buy item. (response: Billing unavailable)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, mainProfile().getInt("credits"));
        assertEquals(0, m_Server.object("receipts").length());
        assertEquals("0", ((TextView) activity.findViewById(R.id.hud_user_tokens)).getText().toString());

        // a purchase the store holds (a checkout elsewhere): the shop, opened again, has the backend validate it
        String token = StandInBillingService.recordPurchase(activity.getPackageName(), "tokens-small", "");
        // Leaving the shop through the home item makes the next opening run its check for held
        // purchases.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        StartHarness.settle(500);
        openShop(activity);
        // The wait's result is not asserted; the assertNotNull below fails if the confirmation
        // never came.
        StartHarness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CONFIRM_PURCHASE") != null, 10_000);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CONFIRM_PURCHASE");
        assertNotNull(confirm);
        assertEquals(Arrays.asList("10"), texts(confirm.getView(), R.id.modal_ctp_token_count));
        assertEquals(10, mainProfile().getInt("credits"));
        // After validation the store must no longer hold the purchase, or it would be granted
        // again on the next opening.
        assertNull(StandInBillingService.heldPurchase(token));
        // The HUD updates asynchronously after the backend grant.
        assertTrue(StartHarness.waitFor(() -> "10".equals(((TextView) activity.findViewById(R.id.hud_user_tokens)).getText().toString()), 5_000));
        StartHarness.tapShown(confirm.getView().findViewById(R.id.modal_ctp_no));

        // "more apps": once the grown-up agrees to leave, the referral store opens
        page(activity, ShopFragment.class).getView().findViewById(R.id.fragment_pa_more_apps).performClick();
        StartHarness.settle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHarness.settle(300);
        assertEquals(DMNReferralStoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSubscriptionTheStoreHoldsMakesTheUserASubscriberWhoseShopShowsTheSubscribersBanner() throws Exception {
        MainMenuActivity activity = launch();
        // The subscription is recorded before the shop first opens, so that first opening
        // validates it.
        StandInBillingService.recordPurchase(activity.getPackageName(), "subscription-monthly", "");
        openShop(activity);
        // validated: the subscriber's welcome promo, the user a subscriber on the server and then in the app
        assertTrue(StartHarness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PROMO") != null, 10_000));
        String userId = RefManager.getInstance().getUserController().GetCurrentUser().getUserId();
        // The server's flag is set before the app's user object, which is polled next.
        assertTrue(m_Server.object("users").getJSONObject(userId).getBoolean("subscriber"));
        assertTrue(StartHarness.waitFor(() -> RefManager.getInstance().getUserController().GetCurrentUser().getSubscriber(), 5_000));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PROMO")).dismiss();

        // the shop again: the subscribers' banner in place of the bundles, the promo apps still there
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        StartHarness.settle(500);
        openShop(activity);
        View shop = page(activity, ShopFragment.class).getView();
        // With no bundles shown for a subscriber, the promo apps are the sign that the shop has
        // loaded.
        assertTrue(StartHarness.waitFor(() -> !texts(shop, R.id.item_pa_name).isEmpty(), 10_000));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_banner).getVisibility());
        assertEquals(Arrays.asList(), texts(shop, R.id.item_pb_name));
    }

    private static boolean logged(String i_Tag, String i_Message) {
        // Matches the whole message exactly; a reworded log line fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(i_Tag)) if (item.msg.equals(i_Message)) return true;
        return false;
    }

    private static List<String> names(JSONArray i_Items, String i_Key) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < i_Items.length(); i++) out.add(i_Items.getJSONObject(i).getString(i_Key));
        return out;
    }

    /** The server's head of household of the current user. */
    private JSONObject mainProfile() throws Exception {
        JSONArray profiles = m_Server.object("profiles").getJSONArray(RefManager.getInstance().getUserController().GetCurrentUser().getUserId());
        // Takes the first profile with "hoh" true; with none, the null return makes the caller's
        // getInt throw.
        for (int i = 0; i < profiles.length(); i++) if (profiles.getJSONObject(i).getBoolean("hoh")) return profiles.getJSONObject(i);
        return null;
    }

    /** Taps the shop's bundle of this name. */
    private static void click(View v, String i_Name) {
        View layout = v.findViewById(R.id.item_pb_layout);
        // findViewById returns only the first row in the subtree; if its name differs, the
        // children are searched one by one to reach the later rows.
        if (layout != null && i_Name.equals(((TextView) layout.findViewById(R.id.item_pb_name)).getText().toString())) layout.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), i_Name);
    }

    private MainMenuActivity launch() throws Exception {
        m_Controller = StartHarness.launch();
        return StartHarness.started(m_Controller, 500);
    }

    /** The shop from the HUD's menu, behind the age gate (a grown-up's birth year). */
    private static void openShop(MainMenuActivity i_Activity) throws InterruptedException {
        i_Activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_shop));
        // A birth year of 1980 is a grown-up's, so the gate lets the shop open; the answer is
        // waited for up to 5 s.
        StartHarness.answerAgeGate(i_Activity, "1980", 5_000);
    }

    /** The texts of the visible views with this id under v, in tree order. */
    private static List<String> texts(View v, int i_Id) {
        List<String> out = new ArrayList<>();
        // Hidden subtrees are skipped entirely, so a hidden section's rows never count.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v.getId() == i_Id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), i_Id));
        return out;
    }
}
