/*
 * Each test starts a SignInServer, clears the DIDGuest singleton and builds a host activity before
 * DIDSessionConfig reads its configuration from it. Tests construct a DIDSession with a
 * RecordingDelegate and bring the lightbox up through pageReady and launchLogin. They make the
 * guest-controller HTTP calls the page would make through call and register, and pass the results
 * to the bridge. The checks cover the delegate's ordered event names, DIDGuest's state, the shared
 * preferences and the last JavaScript URL loaded into the web view. Time moves only through idle,
 * which drains the main looper, and waitFor, which repeats idle until a condition holds or ten
 * seconds pass.
 */
package com.evtetec.id.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDSession;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDSessionDelegate;
import com.evtetec.id.android.DIDToken;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategyFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.signin.SignInServer;

/**
 * Sign-in, registration, sign-out and token refresh through DIDSession against the sign-in
 * stand-in. Robolectric runs no JavaScript, so each test plays the lightbox page's part: the
 * WebViewClient callbacks of a loaded page, and the page's calls on didWebToNative with what it
 * would send, including the guest it got from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    /**
     * These credentials are registered on the server by register and then sent to /guest/login.
     */
    private static final String USERNAME = "reader1";
    private static final String PASSWORD = "secret-1";

    private SignInServer server;
    private FragmentActivity host;
    /**
     * The delegate is created with the test instance, so its event list starts empty in every
     * test.
     */
    private final RecordingDelegate delegate = new RecordingDelegate();
    private DIDSession session;

    @Before
    public void setUp() throws Exception {
        server = SignInServer.start();
        // DIDGuest is a process-wide singleton, so it is given null before each test to keep a
        // guest from an earlier test out of this one.
        DIDGuest.getInstance().update(null);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The configuration is loaded from the host activity, so it must come after the activity
        // is built. Every later getClientId and getGCBaseUrl call depends on it.
        DIDSessionConfig.loadConfig(host);
    }

    @After
    public void tearDown() {
        // session stays null if a test fails before constructing one. server is null when
        // pageThatCannotBeFetchedEndsInOnError has already stopped it.
        if (session != null) {
            session.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loginInTheLightBoxReachesOnLogin() throws Exception {
        // The account must exist on the server before the login call below can succeed.
        register(USERNAME, PASSWORD);
        session = new DIDSession(delegate, host);
        DIDLightBoxBridge page = pageReady();

        DIDLightBoxActivity lightBox = launchLogin();
        // Opening the login lightbox asks the page to show "login" with an empty optionalConfigs
        // object, and that is the last script loaded.
        assertEquals("javascript:didNativeToWeb.showPage(\"login\", {\"optionalConfigs\":{}});", webView().getLastLoadedUrl());

        // The page's part: it logs in against the server, hands the resulting guest to the bridge
        // as local data, then reports success and closes. idle runs the tasks the bridge posted to
        // the main looper.
        JSONObject guest = call("/guest/login", new JSONObject().put("loginValue", USERNAME).put("password", PASSWORD));
        page.setLocalData(guestLocalData(guest));
        page.loginSuccess();
        page.close();
        idle();

        // Exactly one delegate event is expected. An extra onClose from page.close() or a
        // duplicate onLogin would fail this check.
        assertEquals(Collections.singletonList("onLogin"), delegate.events);
        assertTrue(lightBox.isFinishing());
        assertTrue(session.isLoggedIn());
        JSONObject profile = DIDGuest.getInstance().getProfileJSON();
        assertEquals(USERNAME, profile.getString("username"));
        assertEquals(USERNAME + "@example.com", profile.getString("email"));
        // After a password login, the authenticator entry kept for this client id reads
        // "password".
        assertEquals("password", storedLocalData(DIDSessionConfig.getClientId() + ".authenticator"));
        // The access token stored under the guest key must be the one the server issued to the
        // login call.
        assertEquals(guest.getJSONObject("token").getString("access_token"),
                new JSONObject(storedLocalData(DIDSessionConfig.getClientId() + ".guest")).getJSONObject("token").getString("access_token"));
    }

    @Test
    public void registrationInTheLightBoxReachesOnCreateThenOnLogin() throws Exception {
        session = new DIDSession(delegate, host);
        DIDLightBoxBridge page = pageReady();
        launchLogin();

        // Here the page registers a new account after the lightbox is open, so "newreader" exists
        // only from this point on.
        JSONObject guest = register("newreader", PASSWORD);
        page.setLocalData(guestLocalData(guest));
        // createSuccess is reported before loginSuccess, and the delegate must see onCreate and
        // onLogin in that same order.
        page.createSuccess();
        page.loginSuccess();
        page.close();
        idle();

        assertEquals(Arrays.asList("onCreate", "onLogin"), delegate.events);
        assertEquals("newreader", DIDGuest.getInstance().getProfileJSON().getString("username"));
    }

    @Test
    public void backInTheLightBoxClosesWithoutLogin() throws Exception {
        register(USERNAME, PASSWORD);
        session = new DIDSession(delegate, host);
        DIDLightBoxBridge page = pageReady();
        DIDLightBoxActivity lightBox = launchLogin();

        // The back key alone closes the lightbox, and no login report has reached the session yet.
        lightBox.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(lightBox.isFinishing());

        // a late report from the page no longer counts as the login that was asked for
        page.setLocalData(guestLocalData(call("/guest/login", new JSONObject().put("loginValue", USERNAME).put("password", PASSWORD))));
        // This report comes after the close, so the events must still hold only onClose.
        page.loginSuccess();
        idle();
        assertEquals(Collections.singletonList("onClose"), delegate.events);
    }

    @Test
    public void pageThatCannotBeFetchedEndsInOnError() throws Exception {
        // The server is stopped so the page fetch fails, and the field is nulled so tearDown does
        // not stop it a second time.
        server.stop();
        server = null;
        session = new DIDSession(delegate, host);
        DIDLightBoxActivity lightBox = launchLogin();

        // The failure arrives asynchronously, so this polls until the first delegate event. The
        // error message is then compared exactly.
        waitFor(() -> !delegate.events.isEmpty());
        assertEquals(Collections.singletonList("onError"), delegate.events);
        assertEquals("ERROR_CONNECT(-6)", delegate.lastError.getMessage());
        assertTrue(lightBox.isFinishing());
    }

    @Test
    public void logoutReachesOnLogoutAndForgetsTheGuest() throws Exception {
        // With an hour left on the access token, no refresh is expected, and the events must hold
        // only onLogout.
        storeGuest(register(USERNAME, PASSWORD), 3600);
        session = new DIDSession(delegate, host);
        assertTrue(session.isLoggedIn());

        session.logout();
        idle();

        assertEquals(Collections.singletonList("onLogout"), delegate.events);
        assertFalse(session.isLoggedIn());
        // The stored guest is gone, not just the in-memory session.
        assertNull(DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(host, null).getGuestData());
        // Logging out also asks the page to sync, and that is the last script loaded.
        assertEquals("javascript:didNativeToWeb.sync();", webView().getLastLoadedUrl());
    }

    @Test
    public void tokenAboutToExpireIsRefreshed() throws Exception {
        JSONObject guest = register(USERNAME, PASSWORD);
        String oldAccessToken = guest.getJSONObject("token").getString("access_token");
        // With ten seconds left, the session is expected to refresh on its own after construction.
        // The new token must last more than 3000 seconds.
        storeGuest(guest, 10);

        session = new DIDSession(delegate, host);

        waitFor(() -> delegate.events.contains("onRefresh"));
        DIDToken token = DIDGuest.getInstance().getToken();
        assertNotEquals(oldAccessToken, token.getAccessToken());
        assertTrue(token.getSecondsUntilAccessTokenExpiration() > 3000);
        // The refreshed token must also have been written back to storage, not only kept in
        // DIDGuest.
        assertEquals(token.getAccessToken(), new DIDToken(DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(host, null)
                .getGuestData().getJSONObject("token")).getAccessToken());
        assertEquals(Collections.singletonList("onRefresh"), delegate.events);
    }

    @Test
    public void unknownRefreshTokenForcesLogout() throws Exception {
        JSONObject guest = register(USERNAME, PASSWORD);
        // The server never issued this refresh token, so the refresh fails and the session is
        // expected to log out without reporting onRefresh.
        guest.getJSONObject("token").put("refresh_token", "not-issued-by-the-service");
        storeGuest(guest, 10);

        session = new DIDSession(delegate, host);

        waitFor(() -> !delegate.events.isEmpty());
        assertEquals(Collections.singletonList("onLogout"), delegate.events);
        assertFalse(session.isLoggedIn());
        assertNull(DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(host, null).getGuestData());
    }

    // ---------------------------------------------------------------- the page's part and helpers

    /**
     * The page preloaded by the session: its fetch from the stand-in lands in the web view, which
     * reports it loaded, and the page answers the bridge's init with bridgeReady.
     */
    private DIDLightBoxBridge pageReady() throws Exception {
        // Waits for the session to put the fetched page into the web view with
        // loadDataWithBaseURL, then checks that the content defines didNativeToWeb.
        ShadowWebView webView = webView();
        waitFor(() -> webView.getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = webView.getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("window.didNativeToWeb"));

        WebView view = interaction().getWebView();
        // Robolectric never fires these WebViewClient callbacks itself, so the test calls them
        // with the base URL the page was loaded under.
        webView.getWebViewClient().onPageStarted(view, loaded.baseUrl, null);
        webView.getWebViewClient().onPageFinished(view, loaded.baseUrl);
        idle();
        // Once the page has finished loading, the session sends init, and the page then answers
        // with bridgeReady.
        assertTrue(webView.getLastLoadedUrl().startsWith("javascript:didNativeToWeb.init({"));

        // The bridge is the object the session registered as the page's JavaScript interface under
        // DID_WEB_TO_NATIVE.
        DIDLightBoxBridge page = (DIDLightBoxBridge) webView.getJavascriptInterface(DIDLightBoxInteraction.DID_WEB_TO_NATIVE);
        page.bridgeReady();
        idle();
        return page;
    }

    /**
     * launchLogin starts the lightbox activity, which is then brought up.
     */
    private DIDLightBoxActivity launchLogin() {
        // Robolectric records the started intent instead of launching an activity.
        // getNextStartedActivity takes that intent, and buildActivity(...).setup() runs the
        // lightbox through create, start and resume with it.
        session.launchLogin();
        idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DIDLightBoxActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DIDLightBoxActivity> controller = Robolectric.buildActivity(DIDLightBoxActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static DIDLightBoxInteraction interaction() {
        // The lightbox interaction is held by the DIDLightBoxInteractionLifecycle singleton, and
        // the cast assumes it is a DIDLightBoxInteraction.
        return (DIDLightBoxInteraction) DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization();
    }

    private static ShadowWebView webView() {
        return shadowOf(interaction().getWebView());
    }

    private static String guestLocalData(JSONObject guest) throws Exception {
        // Wraps the guest in the local-data shape the bridge expects: for client id "abc" this
        // gives {"data":{"abc.guest":{...guest...}}}.
        return new JSONObject().put("data", new JSONObject().put(DIDSessionConfig.getClientId() + ".guest", guest)).toString();
    }

    private String storedLocalData(String key) {
        // Reads the session's shared preferences with mode 0 (MODE_PRIVATE). Keys are prefixed
        // "did.session.", for example "did.session.abc.authenticator", and the result is null when
        // the key is absent.
        return host.getSharedPreferences("did_local_data", 0).getString("did.session." + key, null);
    }

    /**
     * A guest kept by an earlier session, its access token valid for the given seconds more.
     */
    private void storeGuest(JSONObject guest, long secondsLeft) throws Exception {
        // Changes the given guest's token in place. It is created now, the access token expires
        // secondsLeft later (10 gives now plus 10,000 ms), and the refresh token expires
        // 86,400,000 ms (one day) later.
        long now = System.currentTimeMillis();
        guest.getJSONObject("token")
                .put(DIDToken.CREATED_KEY, DIDUtils.toISO8601Time(new Date(now)))
                .put(DIDToken.EXPIRES_KEY, DIDUtils.toISO8601Time(new Date(now + secondsLeft * 1000)))
                .put(DIDToken.REFRESH_TOKEN_EXPIRES_KEY, DIDUtils.toISO8601Time(new Date(now + 86400000L)));
        // Writes the guest to the same storage the session reads at construction, so the session
        // starts as if it had signed in earlier.
        DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(host, null).setGuestData(guest.toString());
    }

    private JSONObject register(String username, String password) throws Exception {
        JSONObject profile = new JSONObject().put("username", username).put("email", username + "@example.com")
                .put("firstName", "Ada").put("lastName", "Reader");
        return call("/guest/register", new JSONObject().put("profile", profile).put("password", password));
    }

    /**
     * A guest-controller call as the page makes it; returns the answer's data.
     */
    private static JSONObject call(String path, JSONObject body) throws Exception {
        // The base URL comes from DIDSessionConfig, so this works only after setUp has loaded the
        // configuration.
        HttpURLConnection connection = (HttpURLConnection) new URL(DIDSessionConfig.getGCBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer, and any status other than
        // 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(answer);
        }
        // The body is read as UTF-8, and only its "data" object is returned. A missing "data"
        // throws a JSONException.
        return new JSONObject(answer.toString("UTF-8")).getJSONObject("data");
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including those posted by earlier tasks, so
        // callbacks posted by the session reach the delegate before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, running idle before each check. The condition is
     * always checked at least once, and it is checked again before the timeout is declared.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Records only the names of delegate calls, in order. lastError is set only by onError, and
     * the other failure callbacks keep just their name.
     */
    private static final class RecordingDelegate implements DIDSessionDelegate {
        final List<String> events = new ArrayList<>();
        DIDException lastError;

        @Override public void onError(DIDException error) { events.add("onError"); lastError = error; }
        @Override public void onCreate() { events.add("onCreate"); }
        @Override public void onUpdate(String responseData) { events.add("onUpdate"); }
        @Override public void onClose() { events.add("onClose"); }
        @Override public void onLogin() { events.add("onLogin"); }
        @Override public void onLogout() { events.add("onLogout"); }
        @Override public void onLoginBlueSuccess() { events.add("onLoginBlueSuccess"); }
        @Override public void onLoginBlueFailure(DIDException error) { events.add("onLoginBlueFailure"); }
        @Override public void onRefresh() { events.add("onRefresh"); }
        @Override public void onReauth() { events.add("onReauth"); }
        @Override public void onLowTrust() { events.add("onLowTrust"); }
        @Override public void onOptIn(String optInResponse) { events.add("onOptIn"); }
        @Override public void onRefreshGuestDataSuccess() { events.add("onRefreshGuestDataSuccess"); }
        @Override public void onRefreshGuestDataFailure(DIDException error) { events.add("onRefreshGuestDataFailure"); }
        @Override public void onForceTokenRefreshSuccess() { events.add("onForceTokenRefreshSuccess"); }
        @Override public void onForceTokenRefreshFailure(DIDException error) { events.add("onForceTokenRefreshFailure"); }
    }
}
