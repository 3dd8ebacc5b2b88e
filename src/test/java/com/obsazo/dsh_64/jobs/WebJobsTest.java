package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.fragments.WebViewFragment;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Book;
import com.evtetec.User;
import com.evtetec.UserProfile;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;

/**
 * The web pages of the HUD's menu (redeem code, my codes, help) on the portal the server names, and the dsh://
 * commands their links send. No JavaScript runs: the test is the page's browser (it fetches what the app loads and
 * submits its form) and hands the app's WebViewClient the links the page would follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebJobsTest {
    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        m_Server = StartHarness.begin();
    }

    @After
    public void tearDown() throws Exception {
        // m_Controller is set only by launch(), so it is still null here when a test fails before
        // launching.
        StartHarness.end(m_Controller);
    }

    @Test
    public void aCodeRedeemedOnThePortalGivesItsTokensAndBookThroughThePagesCommands() throws Exception {
        MainMenuActivity activity = launch();
        User user = RefManager.getInstance().getUserController().GetCurrentUser();
        UserProfile reader = RefManager.getInstance().getUserController().GetCurrentUserProfile();

        // redeem code from the HUD's menu: the portal's redeem page for this user and reader
        WebView web = open(activity, R.id.menu_item_redeem_codes);
        // The URL must carry this user and this reader, since the test fetches the page itself
        // from that URL.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://readerportal.example:8765/web/redeem?"));
        assertTrue(url, url.contains("userId=" + user.getUserId() + "&profileId=" + reader.getProfileId()));
        String page = get(url);
        assertTrue(page, page.contains("name=\"code\""));

        // a wrong code: the form again with the server's error, nothing given
        assertTrue(redeem(user, reader, "NOT-A-CODE").contains("This code is not valid."));
        // credits() gives -1 when the reader is not among the user's profiles, so 0 also proves
        // the reader exists on the server.
        assertEquals(0, credits(user, reader));

        // a good one: its tokens on the server; the page's "continue" has the app refresh the user, the HUD shows them
        WebViewClient client = shadowOf(web).getWebViewClient();
        List<String> links = links(redeem(user, reader, "stars-10"));
        assertEquals(10, credits(user, reader));
        assertEquals("[dsh://refreshUser]", links.toString());
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
        assertTrue(StartHarness.waitFor(() -> "10".equals(StartHarness.text(activity, R.id.hud_user_tokens)), 5_000));
        // The code was redeemed as "stars-10"; this upper-case try must count as the same code.
        assertTrue(redeem(user, reader, "STARS-10").contains("This code has already been used."));

        // a book's code: "read it now" opens only the user's books, so "get it" (syncBooks) first, then the book downloads
        links = links(redeem(user, reader, "RAFT-BOOK"));
        assertEquals("[dsh://syncBooks, dsh://readBook?bookId=bk-raft]", links.toString());
        Book raft = RefManager.getInstance().getBookController().GetBook("bk-raft");
        // readBook comes before syncBooks on purpose: the book is not owned yet, so no data-plan
        // alert may appear.
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(1)));
        // Gives the app 300 ms to show an alert if it wrongly would.
        StartHarness.settle(300);
        assertNull(alert(LocalizationManager.ALERT_DATA_PLAN_TITLE));
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
        assertTrue(StartHarness.waitFor(() -> RefManager.getInstance().getBookController().IsBookOwned(raft), 5_000));
        // Only after ownership is confirmed does readBook reach the data-plan question.
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(1)));
        assertTrue(StartHarness.waitFor(() -> alert(LocalizationManager.ALERT_DATA_PLAN_TITLE) != null, 5_000));
        alert(LocalizationManager.ALERT_DATA_PLAN_TITLE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartHarness.waitFor(() -> RefManager.getInstance().getBookController().IsBookDownloaded(raft), 10_000));

        // my codes from the menu: both codes; its link back to the redeem page is the portal's, loaded in place
        web = open(activity, R.id.menu_item_my_codes);
        url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://readerportal.example:8765/web/my-codes?"));
        page = get(url);
        assertTrue(page, page.contains("STARS-10") && page.contains("RAFT-BOOK"));
        // The link is resolved against the page's URL as a browser would resolve it; false means
        // the web view loads the portal page itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(new URL(url), links(page).get(0)).toString()));
    }

    @Test
    public void theHelpPagesMailAndOutsideLinksWaitForAGrownUp() throws Exception {
        MainMenuActivity activity = launch();
        WebView web = open(activity, R.id.menu_item_help);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://readerportal.example:8765/web/help-and-guest-services.html?"));
        List<String> links = links(get(url));
        assertEquals("[mailto:help@readerportal.example, dsh://syncBooks, https://www.example.org/privacy]", links.toString());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // the outside link: not loaded; the age gate, then the question before leaving, then the browser
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(2)));
        // The year must be one the gate accepts, since the leave question is expected right after
        // it.
        StartHarness.answerAgeGate(activity, "1980", 5_000);
        alert(LocalizationManager.HELP_OPEN_LINK_TITLE).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHarness.settle(300);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the link unchanged.
        assertEquals(links.get(2), browser.getDataString());

        // the mail link: the age gate first too
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AGE_GATE"));
        assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
        assertTrue(StartHarness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AGE_GATE") != null, 5_000));
    }

    private MainMenuActivity launch() throws Exception {
        m_Controller = StartHarness.launch();
        return StartHarness.started(m_Controller, 500);
    }

    /** The alert showing with this title (a localized key), null when none. */
    private static AlertDialog alert(String i_TitleKey) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing()
                && LocalizationManager.getInstance().getLocalizedString(i_TitleKey).equals(String.valueOf(shadowOf(alert).getTitle())) ? alert : null;
    }

    /** The reader's tokens on the server. */
    private int credits(User i_User, UserProfile i_Reader) throws Exception {
        JSONArray profiles = m_Server.object("profiles").getJSONArray(i_User.getUserId());
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).getString("profileId").equals(i_Reader.getProfileId())) return profiles.getJSONObject(i).getInt("credits");
        }
        return -1;
    }

    /** The web page a menu item opens: its web view. */
    private static WebView open(MainMenuActivity i_Activity, int i_Item) throws InterruptedException {
        i_Activity.onOptionsItemSelected(new RoboMenuItem(i_Item));
        // The result of waitFor is ignored; the assertNotNull that follows gives the failure.
        StartHarness.waitFor(() -> shown(i_Activity) != null, 5_000);
        assertNotNull(shown(i_Activity));
        return (WebView) shown(i_Activity).getView().findViewById(R.id.content_webview);
    }

    /**
     * When several web pages are open, the last one with a view in the manager's list is taken, so
     * the second open() in a test gets its new page.
     */
    private static Fragment shown(MainMenuActivity i_Activity) {
        Fragment last = null;
        for (Fragment f : i_Activity.getSupportFragmentManager().getFragments()) if (f instanceof WebViewFragment && f.getView() != null) last = f;
        return last;
    }

    /** The page's form submitted with this code (as the browser posts it). */
    private static String redeem(User i_User, UserProfile i_Reader, String i_Code) throws Exception {
        String form = "userId=" + enc(i_User.getUserId()) + "&profileId=" + enc(i_Reader.getProfileId()) + "&code=" + enc(i_Code);
        HttpURLConnection c = (HttpURLConnection) new URL("http://readerportal.example:8765/web/redeem").openConnection();
        // setDoOutput turns the request into a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String get(String i_Url) throws Exception {
        return read((HttpURLConnection) new URL(i_Url).openConnection());
    }

    /**
     * HttpURLConnection throws on a 4xx or 5xx status, so an error answer fails the test instead
     * of being returned as a page.
     */
    private static String read(HttpURLConnection i_Connection) throws Exception {
        try (InputStream in = i_Connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The links of a page, in order. */
    private static List<String> links(String i_Page) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(i_Page);
        while (m.find()) out.add(m.group(1));
        return out;
    }
}
