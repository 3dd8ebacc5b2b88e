/*
 * Runs sign-in flows end to end. The test launches MainMenuActivity through StartHarness, opens
 * the lightbox from the options menu, and plays the web page's side by calling its bridge methods
 * through reflection. It then returns to the home screen and checks the backend's JSON and the
 * shown views. Registration and login go straight to the guest controller over HTTP, and the guest
 * it answers is handed to the page as local data. The first test registers, checks the reward and
 * signs out; the second signs in with an account owned by another backend user and confirms the
 * merge.
 */
package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.obsazo.dsh_64.StartHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.User;
import com.evtetec.UserController;
import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.activities.DIDLightBoxActivity;
import com.evtetec.id.android.activities.DIDLightBoxInteractionLifecycle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * Sign in / register in the sign-in SDK's lightbox (the page's part played through its bridge, against the
 * sign-in stand-in), the account synchronized or merged on the backend, the registration reward, sign out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {
    /**
     * Started in setUp for every test. Its JSON is edited to arrange accounts and read back for
     * the assertions.
     */
    private BackendServer m_Server;
    /**
     * Set by launch() and ended in tearDown. openLightBox and backToApp pause, stop, restart and
     * resume it around the lightbox.
     */
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        StartHarness.resetProcess();
        // The SDK's guest is set to null on both sides of every test, so a guest from an earlier
        // test cannot leave this one signed in.
        DIDGuest.getInstance().update(null);
        m_Server = StartHarness.startServers();
    }

    @After
    public void tearDown() throws Exception {
        StartHarness.end(m_Controller);
        DIDGuest.getInstance().update(null);
    }

    @Test
    public void aGuestRegistersIsRewardedAndSignsOutAgain() throws Exception {
        MainMenuActivity activity = launch();
        // The guest created at launch. Registration must keep this same backend user id.
        String guestId = users().GetCurrentUser().getUserId();
        assertEquals("Sign in", menuTitle(activity));
        // While signed out, the first home module shows the register banner. It is gone after
        // registration and back after sign-out.
        assertTrue(banners(activity).contains("banner-register"));

        // Sign in from the HUD's menu; in the lightbox the user creates an account
        Object page = pageReady();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_log));
        openLightBox(activity);
        // Creates the account directly at the guest controller, as the page's script would. The
        // returned guest holds the token whose swid is checked below.
        JSONObject guest = guestController("/guest/register", new JSONObject().put("password", "secret-1").put("profile", new JSONObject()
                .put("username", "ada").put("email", "ada@example.com").put("firstName", "Ada").put("lastName", "Reader")));
        // The page's calls in the order a registration makes them: guest data, then account
        // created, logged in and closed.
        call(page, "setLocalData", localData(guest));
        call(page, "createSuccess");
        call(page, "loginSuccess");
        call(page, "close");
        backToApp();

        // the guest's user on the backend now holds the account and the registration reward (a book, 5 tokens), shown
        DialogFragment reward = StartHarness.dialog(activity, "REWARD", 10_000);
        JSONObject user = m_Server.object("users").getJSONObject(guestId);
        // The backend keeps the swid without braces; replaceAll strips every { and }, so "{ABC}"
        // becomes "ABC".
        assertEquals(guest.getJSONObject("token").getString("swid").replaceAll("[{}]", ""), user.getString("disneyId"));
        assertEquals("ada@example.com", user.getString("email"));
        // The first library entry of the guest's user is the rewarded book.
        assertEquals("bk-lost-star", m_Server.object("library").getJSONArray(guestId).getJSONObject(0).getString("bookId"));
        assertEquals("5", text(reward.getView(), R.id.modal_rb_quantity));
        assertEquals(View.VISIBLE, reward.getView().findViewById(R.id.modal_rb_award_picture2).getVisibility());
        // Registration updates the guest's user rather than creating a new one.
        assertEquals(guestId, users().GetCurrentUser().getUserId());
        assertEquals("ada@example.com", users().GetCurrentUser().getEmail());
        assertEquals("5", text(activity, R.id.hud_user_tokens));
        assertEquals("Sign out", menuTitle(activity));
        assertFalse(banners(activity).contains("banner-register"));

        // Sign out from the menu, behind the age gate: a new guest
        reward.dismiss();
        // Cleared after the reward so the wait below sees only notifications caused by the
        // sign-out.
        StartHarness.NOTIFICATIONS.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_log));
        // Signing out passes through the age gate, answered with the year 1980.
        StartHarness.answerAgeGate(activity, "1980", 10_000);
        // Waits up to 30 seconds for notification 915, then settles so the menu and banners update
        // before they are read.
        assertTrue(StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(915), 30_000));
        StartHarness.settle(500);
        assertFalse(RefManager.getInstance().getOneId().isLoggedIn());
        User after = users().GetCurrentUser();
        // Sign-out replaces the user with a new user id whose account id is empty.
        assertNotEquals(guestId, after.getUserId());
        assertEquals("", after.getDisneyId());
        assertEquals("Sign in", menuTitle(activity));
        assertTrue(banners(activity).contains("banner-register"));
    }

    @Test
    public void anAccountHeldByAnotherUserTakesTheGuestsReadersWhenTheMergeIsConfirmed() throws Exception {
        MainMenuActivity activity = launch();
        // the account was made on another device and belongs to the Riveras' user on the backend
        JSONObject account = guestController("/guest/register", new JSONObject().put("password", "secret-1").put("profile", new JSONObject()
                .put("username", "alex").put("email", "alex.rivera@example.com").put("firstName", "Alex").put("lastName", "Rivera")));
        String swid = account.getJSONObject("token").getString("swid");
        // Writes the account's swid, without braces, onto another backend user, so the login finds
        // an existing owner.
        m_Server.object("users").getJSONObject("user-rivera").put("disneyId", swid.replaceAll("[{}]", ""));
        String guestId = users().GetCurrentUser().getUserId();
        // this device's guest has added a reader, Sam, and has 3 tokens
        JSONArray guestReaders = m_Server.object("profiles").getJSONArray(guestId);
        // Copies the guest's first profile through its JSON text, so the added reader is a
        // separate object, and changes only its id, first name and hoh flag.
        guestReaders.put(new JSONObject(guestReaders.getJSONObject(0).toString()).put("profileId", "profile-sam").put("firstName", "Sam").put("hoh", false));
        // The guest's first profile gets 3 credits, and the merge must add exactly these to the
        // owner's reader.
        guestReaders.getJSONObject(0).put("credits", 3);
        // Read before the merge, so the final check can expect this value plus 3.
        int alexCredits = reader("user-rivera", "profile-rivera-alex").getInt("credits");

        // sign in from the HUD's menu with that account
        Object page = pageReady();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_log));
        openLightBox(activity);
        // Logs in rather than registering, so no createSuccess call follows on the page.
        JSONObject guest = guestController("/guest/login", new JSONObject().put("loginValue", "alex").put("password", "secret-1"));
        call(page, "setLocalData", localData(guest));
        call(page, "loginSuccess");
        call(page, "close");
        backToApp();

        // the account is the Riveras': the app asks before it merges; confirmed, the guest's readers and tokens go over
        assertTrue(StartHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10_000));
        AlertDialog merge = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MERGE_REQUIRED_DESC), shadowOf(merge).getMessage().toString());
        assertEquals(guestId, users().GetCurrentUser().getUserId());
        // Confirming starts the merge, and the HUD name changing is the sign that it finished.
        merge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartHarness.waitFor(() -> "Alex".equals(text(activity, R.id.hud_user_name)), 10_000));
        assertEquals("user-rivera", users().GetCurrentUser().getUserId());
        // Once the guest's readers have moved over, the owner's user lists 3 profiles.
        assertEquals(3, users().GetUserProfiles().size());
        // The guest's backend user is flagged merged, and the added reader now carries the owner's
        // user id.
        assertTrue(m_Server.object("users").getJSONObject(guestId).getBoolean("merged"));
        assertEquals("user-rivera", reader("user-rivera", "profile-sam").getString("userId"));
        // Credits add up: for example, 10 before the merge gives 13 after.
        assertEquals(alexCredits + 3, reader("user-rivera", "profile-rivera-alex").getInt("credits"));
        assertEquals("Sign out", menuTitle(activity));
    }

    // ---------------------------------------------------------------------------------------------------------------

    private MainMenuActivity launch() throws Exception {
        // The controller is stored before anything can fail, so tearDown can end it.
        m_Controller = StartHarness.launch();
        return StartHarness.started(m_Controller, 500);
    }

    /** The backend's profile of this user with this id. */
    private JSONObject reader(String i_UserId, String i_ProfileId) throws Exception {
        // Searches the user's profile array one by one. An absent id fails the test instead of
        // returning null.
        JSONArray profiles = m_Server.object("profiles").getJSONArray(i_UserId);
        for (int i = 0; i < profiles.length(); i++) if (profiles.getJSONObject(i).getString("profileId").equals(i_ProfileId)) return profiles.getJSONObject(i);
        throw new AssertionError(i_ProfileId + " not with " + i_UserId);
    }

    private static List<String> banners(MainMenuActivity i_Activity) {
        // The first home module is read as the banner row; its items are the shown banner ids.
        return StartHarness.homeModules(i_Activity).get(0).items;
    }

    private static UserController users() {
        return RefManager.getInstance().getUserController();
    }

    private static String menuTitle(MainMenuActivity i_Activity) {
        // Reads the options menu Robolectric recorded for the activity. The log item's title
        // switches between Sign in and Sign out.
        Menu menu = shadowOf(i_Activity).getOptionsMenu();
        return menu.findItem(R.id.menu_item_log).getTitle().toString();
    }

    /** The lightbox page the session preloaded at start: loaded in its web view, it answers the bridge's init. */
    private static Object pageReady() throws Exception {
        // getWebView is reached through call(), since the SDK's lightbox classes are
        // package-private.
        WebView view = (WebView) call(DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization(), "getWebView");
        ShadowWebView webView = shadowOf(view);
        // Waits up to 10 seconds for the preload to put HTML into the web view. Its base URL is
        // then replayed to the web view client.
        assertTrue(StartHarness.waitFor(() -> webView.getLastLoadDataWithBaseURL() != null, 10_000));
        String url = webView.getLastLoadDataWithBaseURL().baseUrl;
        // Robolectric's web view does not run page loads, so the client is told by hand that the
        // page started and finished.
        webView.getWebViewClient().onPageStarted(view, url, null);
        webView.getWebViewClient().onPageFinished(view, url);
        StartHarness.settle(100);
        // The object registered under didWebToNative is the bridge the page's script calls.
        // bridgeReady is the page's answer to the bridge's init.
        Object page = webView.getJavascriptInterface("didWebToNative");
        call(page, "bridgeReady");
        StartHarness.settle(100);
        return page;
    }

    /** A method of the SDK's (package-private) lightbox classes, as the page's script or the web view reaches it. */
    private static Object call(Object i_Target, String i_Method, String... i_Args) throws Exception {
        // Walks from the object's class up through its superclasses and takes the first declared
        // method with that name and argument count. All arguments are passed as Strings.
        for (Class<?> type = i_Target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(i_Method) && method.getParameterCount() == i_Args.length) {
                    // setAccessible lets it reach package-private and private methods.
                    method.setAccessible(true);
                    return method.invoke(i_Target, (Object[]) i_Args);
                }
            }
        }
        // Reached when no class in the chain has a matching method.
        throw new NoSuchMethodException(i_Method);
    }

    /** The lightbox activity the app started comes up over the home screen, which stops. */
    private void openLightBox(MainMenuActivity i_Activity) throws Exception {
        // Choosing the menu item only records the intent, so the test checks that it names the
        // lightbox activity and then builds that activity itself.
        Intent intent = shadowOf(i_Activity).getNextStartedActivity();
        assertEquals(DIDLightBoxActivity.class.getName(), intent.getComponent().getClassName());
        // Pause, bring up the lightbox, then stop: the order Android uses when one activity opens
        // over another.
        m_Controller.pause();
        Robolectric.buildActivity(DIDLightBoxActivity.class, intent).setup();
        m_Controller.stop();
        StartHarness.settle(100);
    }

    /** The lightbox closed: the home screen is back. */
    private void backToApp() throws Exception {
        StartHarness.settle(100);
        // restart and then resume bring the stopped home screen back the way Android does, so it
        // reacts to the sign-in.
        m_Controller.restart().resume();
    }

    private static String localData(JSONObject i_Guest) throws Exception {
        // Wraps the guest under the client id plus ".guest", inside a data object. For example,
        // client id X gives {"data":{"X.guest":{...}}}.
        return new JSONObject().put("data", new JSONObject().put(DIDSessionConfig.getClientId() + ".guest", i_Guest)).toString();
    }

    /** The page's own call to the sign-in stand-in's guest controller; the guest it answers. */
    private static JSONObject guestController(String i_Path, JSONObject i_Body) throws Exception {
        // POSTs the JSON body, UTF-8 encoded, to the guest controller's base URL plus the path.
        HttpURLConnection connection = (HttpURLConnection) new URL(DIDSessionConfig.getGCBaseUrl() + i_Path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(i_Body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Non-200 answers are read from the error stream so they are still parsed. The result is
        // the answer's data object, or null if it has none.
        try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(answer);
        }
        return new JSONObject(answer.toString("UTF-8")).optJSONObject("data");
    }
}
