package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.adapters.HBookAdapter;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.fragments.ReaderControlsLeftFragment;
import com.obsazo.dsh_64.fragments.ReaderControlsRightFragment;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Book;
import com.evtetec.BookController;
import com.evtetec.UserProfile;
import com.evtetec.labs.readium.ReaderWebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.backend.BackendServer;

/**
 * Reading a book in ReaderActivity and the end-of-book rewards, from the home screen's cell of a book the user
 * owns and has downloaded. Robolectric runs no JavaScript: the test plays the renderer page's part through the
 * "ReaderBridge" interface and reads the commands the reader sent it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ReaderJobsTest.RecordingWebView.class)
public class ReaderJobsTest {
    /** Keeps every script the app evaluates in a web view, in order (Robolectric's shadow keeps the last only). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Home;
    private final List<ActivityController<ReaderActivity>> m_Readers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StartHarness.resetProcess();
        RecordingWebView.SCRIPTS.clear();
        m_Server = StartHarness.startServers();
        m_Home = StartHarness.launch();
        StartHarness.awaitInitialization();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<ReaderActivity> reader : m_Readers) reader.pause().stop().destroy();
        StartHarness.end(m_Home);
    }

    @Test
    public void readingAnOwnedBookFromItsCell() throws Exception {
        giveDownloadedBooks("bk-lost-star");
        ReaderActivity reader = openFromHome("bk-lost-star");
        String profileId = RefManager.getInstance().getUserController().GetCurrentUserProfile().getProfileId();

        // a read-along book opens on the read modes; fixed layout: the page menu instead of the font button
        assertTrue(content(reader) instanceof ReaderControlsLeftFragment);
        assertVisibility(reader, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);

        // "read to me": the renderer page loads and, once ready, gets the read mode and the book at its first page
        touch(reader.findViewById(R.id.control_left_b_readToMe));
        assertTrue(content(reader) instanceof ReaderWebViewFragment);
        WebView web = (WebView) reader.getReaderWebViewFragment().getView();
        assertEquals("https://appassets.androidplatform.net/reader/reader.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("text/html", fetch(web, "/reader/reader.html").getMimeType());
        assertEquals("application/xhtml+xml", fetch(web, "/book/pg1.xhtml").getMimeType());
        assertEquals(404, fetch(web, "/book/pg9.xhtml").getStatusCode());
        ReaderWebViewFragment page = (ReaderWebViewFragment) shadowOf(web).getJavascriptInterface("ReaderBridge");
        page.onReaderInitialized();
        StartHarness.settle(50);
        assertEquals("reader.setMediaOverlays(false, false);", command(-2));
        assertEquals("pg1", openBookRequest().getJSONObject("openPageRequest").getString("idref"));
        assertEquals(4, openBookRequest().getJSONObject("package").getJSONObject("spine").getJSONArray("items").length());

        // the page shows page 1 of 4: the progression reaches the store
        showsPage(page, 1, 4);
        assertEquals(1, RefManager.getInstance().getBookController().GetBookProfile("bk-lost-star").getProgression());

        // next, previous, and a fling to the left while the page is read aloud
        reader.findViewById(R.id.reader_btn_next).performClick();
        assertEquals("reader.openPageRight();", command(-1));
        showsPage(page, 2, 4);
        reader.findViewById(R.id.reader_btn_previous).performClick();
        assertEquals("reader.openPageLeft();", command(-1));
        page.onMediaOverlayStatusChanged(true, true);
        StartHarness.settle(50);
        fling(web, 300, 60);
        assertEquals("reader.openPageRight();", command(-2));
        assertEquals("reader.nextMediaOverlay();", command(-1));
        showsPage(page, 3, 4);
        assertTrue("progression 3 on the server", StartHarness.waitFor(() -> serverProgression(profileId, "bk-lost-star") == 3, 10_000));

        // the page menu after the page turns: the title, close and the thumbnails show; page 2's opens that page
        reader.findViewById(R.id.reader_btn_menu).performClick();
        StartHarness.settle(400);
        assertEquals(View.VISIBLE, readerMenu(reader).getVisibility());
        assertEquals(1f, reader.findViewById(R.id.reader_menu_mainLayout).getAlpha(), 0f);
        assertEquals("Luna and the Lost Star", StartHarness.text(reader, R.id.reader_menu_tv_bookTitle));
        assertTrue(reader.findViewById(R.id.reader_menu_b_close).isShown());
        RecyclerView thumbs = (RecyclerView) reader.findViewById(R.id.reader_menu_page_list);
        assertEquals(6, thumbs.getAdapter().getItemCount());
        assertTrue(thumbs.isShown());
        assertNotNull(((ImageView) thumbs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_thumb_icon)).getDrawable());
        thumbs.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_thumb_layout).performClick();
        assertEquals("reader.openPage({\"idref\":\"pg2\"});", command(-1));
        StartHarness.settle(1_500);
        assertEquals(View.GONE, readerMenu(reader).getVisibility());

        // the last page: next shows the last-page controls (no unlock for an owned book), and close goes home
        showsPage(page, 4, 4);
        reader.findViewById(R.id.reader_btn_next).performClick();
        StartHarness.settle(50);
        assertTrue(content(reader) instanceof ReaderControlsRightFragment);
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.reader_btn_next).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_btn_previous).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.control_right_b_unlock).getVisibility());
        touch(reader.findViewById(R.id.control_right_b_close));
        backHome(reader);
        assertEquals(4, RefManager.getInstance().getBookController().GetBookProfile("bk-lost-star").getProgression());
    }

    @Test
    public void theReadModesReachThePageAndTheBookReopensAtTheSavedPage() throws Exception {
        giveDownloadedBooks("bk-lost-star");
        ReaderActivity reader = openFromHome("bk-lost-star");

        // read by myself: nothing read aloud
        ReaderWebViewFragment page = choose(reader, R.id.control_left_b_readMyself);
        assertEquals("reader.setMediaOverlays(false, true);", command(-2));
        showsPage(page, 1, 4);
        // before the first page of a read-along book: back to the read modes
        fling(reader.getReaderWebViewFragment().getView(), 60, 300);
        assertTrue(content(reader) instanceof ReaderControlsLeftFragment);
        assertVisibility(reader, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        // auto play: the page comes back and opens the book again at page 1
        page = choose(reader, R.id.control_left_b_autoPlay);
        assertEquals("reader.setMediaOverlays(true, false);", command(-2));
        assertEquals("pg1", openBookRequest().getJSONObject("openPageRequest").getString("idref"));
        showsPage(page, 3, 4);

        // home, and the book again: straight to the page where the reader stopped
        reader.findViewById(R.id.reader_btn_home).performClick();
        backHome(reader);
        reader = openFromHome("bk-lost-star");
        assertTrue(content(reader) instanceof ReaderWebViewFragment);
        ready(reader);
        assertEquals("pg3", openBookRequest().getJSONObject("openPageRequest").getString("idref"));
    }

    @Test
    public void aReflowableBookOpensOnItsTextWithTheFontSizes() throws Exception {
        giveDownloadedBooks("bk-raft");
        ReaderActivity reader = openFromHome("bk-raft");

        // no read-along: the text at once; the font button instead of the page menu
        assertTrue(content(reader) instanceof ReaderWebViewFragment);
        ReaderWebViewFragment page = ready(reader);
        assertEquals(100, openBookRequest().getJSONObject("settings").getInt("fontSize"));
        showsPage(page, 1, 3);
        assertVisibility(reader, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        showsPage(page, 2, 3);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_btn_previous).getVisibility());

        // larger by 10, smaller by 10 down to 90 and no further
        reader.findViewById(R.id.reader_btn_font).performClick();
        StartHarness.settle(100);
        DialogFragment font = dialog(reader, "FONT_SETTINGS");
        assertNotNull(font);
        font.getView().findViewById(R.id.button_large_font).performClick();
        assertEquals("reader.updateSettings({\"fontSize\":110});", command(-1));
        font.getView().findViewById(R.id.button_small_font).performClick();
        font.getView().findViewById(R.id.button_small_font).performClick();
        assertEquals("reader.updateSettings({\"fontSize\":90});", command(-1));
        int sent = RecordingWebView.SCRIPTS.size();
        font.getView().findViewById(R.id.button_small_font).performClick();
        assertEquals(sent, RecordingWebView.SCRIPTS.size());
        font.getView().findViewById(R.id.font_settings_relative_layout).performClick();
        StartHarness.settle(100);
        assertEquals(null, dialog(reader, "FONT_SETTINGS"));

        // the book again: at the saved page, in the chosen size
        reader.findViewById(R.id.reader_btn_home).performClick();
        backHome(reader);
        reader = openFromHome("bk-raft");
        ready(reader);
        assertEquals("pg2", openBookRequest().getJSONObject("openPageRequest").getString("idref"));
        assertEquals(90, openBookRequest().getJSONObject("settings").getInt("fontSize"));
    }

    @Test
    public void aBookLackingAFileItListsOpensOnItsTextOnceItsWarningIsIgnored() throws Exception {
        giveDownloadedBooks("bk-raft");
        // the book on the device lacks its style sheet
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/bk-raft/book.epub");
        File copy = new File(epub.getPath() + ".new");
        try (ZipFile in = new ZipFile(epub); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                if (entry.getName().endsWith("style.css")) continue;
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
        }
        assertTrue(copy.renameTo(epub));
        ReaderActivity reader = openFromHome("bk-raft");

        // the warning first; ignored, the text
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartHarness.settle(50);
        assertTrue(content(reader) instanceof ReaderWebViewFragment);
        showsPage(ready(reader), 1, 3);
    }

    @Test
    public void aSampleSavesNoProgressionAndEndsOnItsUnlockButtonWhichBuysTheBook() throws Exception {
        // the reader has 5 tokens; the book costs 2
        serverProfile().put("credits", 5);
        RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
        assertTrue(StartHarness.waitFor(() -> RefManager.getInstance().getUserController().GetCurrentUserProfile().getCredits() == 5, 10_000));
        ReaderActivity reader = openSample("bk-lost-star");

        ReaderWebViewFragment page = choose(reader, R.id.control_left_b_readToMe);
        showsPage(page, 1, 2);
        showsPage(page, 2, 2);
        assertEquals(null, RefManager.getInstance().getBookController().GetBookProfile("bk-lost-star"));
        reader.findViewById(R.id.reader_btn_next).performClick();
        StartHarness.settle(1_500);
        assertTrue(content(reader) instanceof ReaderControlsRightFragment);
        // no stars for a sample
        assertEquals(null, dialog(reader, "COLLECT_STAR"));
        TextView unlock = (TextView) reader.findViewById(R.id.control_right_b_unlock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertEquals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_LAST_PAGE_UNLOCK_FOR_MORE_TOKENS).replaceFirst("%d", "2"),
                unlock.getText().toString());

        // bought with 2 tokens: the library syncs, the book downloads, and the reader goes home
        unlock.performClick();
        assertTrue(StartHarness.waitFor(reader::isFinishing, 15_000));
        String userId = RefManager.getInstance().getUserController().GetCurrentUser().getUserId();
        assertEquals("bk-lost-star", m_Server.object("library").getJSONArray(userId).getJSONObject(0).getString("bookId"));
        assertEquals(3, serverProfile().optInt("credits"));
        assertTrue(RefManager.getInstance().getBookController().IsBookOwned(RefManager.getInstance().getBookController().GetBook("bk-lost-star")));
        backHome(reader);
    }

    @Test
    public void finishingABookCollectsItsStarsThenShowsTheLevelUpAndTheNewAchievement() throws Exception {
        // 7 stars: the book's 3 make 10, past rank-2's 9
        ReaderActivity reader = finishLostStar(7);
        String profileId = RefManager.getInstance().getUserController().GetCurrentUserProfile().getProfileId();
        DialogFragment stars = dialog(reader, "COLLECT_STAR");
        assertEquals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.COLLECT_STARS_WAY_TO_GO),
                ((TextView) stars.getView().findViewById(R.id.modal_cs_title)).getText().toString());
        assertTrue(StartHarness.waitFor(() -> "10".equals(((TextView) stars.getView().findViewById(R.id.modal_cs_star_text)).getText().toString()), 5_000));
        // the book is completed: stars and rank in the core at once, on the server after the outbox
        UserProfile profile = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        assertEquals(10, profile.getStars());
        assertEquals("rank-2", profile.getRankId());
        assertTrue(StartHarness.waitFor(() -> serverProfile().optInt("stars") == 10, 10_000));
        assertEquals("rank-2", serverProfile().optString("rankId"));

        // dismissed: the new rank, then the achievement the book unlocked
        stars.getView().findViewById(R.id.modal_cs_button).performClick();
        assertTrue(StartHarness.waitFor(() -> dialog(reader, "LEVEL_UP") != null, 3_000));
        DialogFragment levelUp = dialog(reader, "LEVEL_UP");
        assertEquals("Page Turner", ((TextView) levelUp.getView().findViewById(R.id.modal_lvlup_rank_title)).getText().toString());
        levelUp.getView().findViewById(R.id.modal_lvlup_button).performClick();
        assertTrue(StartHarness.waitFor(() -> dialog(reader, "ACHIEVEMENT") != null, 5_000));
        DialogFragment achievement = dialog(reader, "ACHIEVEMENT");
        assertEquals("First Book", ((TextView) achievement.getView().findViewById(R.id.modal_ach_rank_title)).getText().toString());
        // seen once shown
        assertTrue(StartHarness.waitFor(() -> m_Server.object("achievementProgress").optJSONObject(profileId) != null
                && m_Server.object("achievementProgress").optJSONObject(profileId).optJSONObject("first-book").optBoolean("seen"), 10_000));
        achievement.getView().findViewById(R.id.modal_ach_button).performClick();
        StartHarness.settle(500);
        assertEquals(null, ReaderManager.getInstance().getCurrentDialog());

        // read again: the read modes first, then the book from its first page
        touch(reader.findViewById(R.id.control_right_b_readagain));
        assertTrue(content(reader) instanceof ReaderControlsLeftFragment);
        choose(reader, R.id.control_left_b_readToMe);
        assertEquals("pg1", openBookRequest().getJSONObject("openPageRequest").getString("idref"));
    }

    @Test
    public void starsReachingARanksThresholdExactlyGiveNoNewRankAsTheDialogShows() throws Exception {
        // 6 stars: the book's 3 make 9, rank-2's threshold; the dialog levels up only past it
        ReaderActivity reader = finishLostStar(6);
        DialogFragment stars = dialog(reader, "COLLECT_STAR");
        assertTrue(StartHarness.waitFor(() -> "9".equals(StartHarness.text(stars.getView(), R.id.modal_cs_star_text)), 5_000));
        assertEquals("rank-1", RefManager.getInstance().getUserController().GetCurrentUserProfile().getRankId());
        assertTrue(StartHarness.waitFor(() -> serverProfile().optInt("stars") == 9, 10_000));
        assertEquals("rank-1", serverProfile().optString("rankId"));
        // dismissed: the achievement follows, no level-up before it
        stars.getView().findViewById(R.id.modal_cs_button).performClick();
        assertTrue(StartHarness.waitFor(() -> ReaderManager.getInstance().getCurrentDialog() != stars && ReaderManager.getInstance().getCurrentDialog() != null, 5_000));
        assertEquals("ACHIEVEMENT", ReaderManager.getInstance().getCurrentDialog().getTag());
    }

    // ---- the user's book

    /** The reader, at i_Stars stars, reads "Luna and the Lost Star" (3 stars) to its end: its stars start to fly in. */
    private ReaderActivity finishLostStar(int i_Stars) throws Exception {
        serverProfile().put("stars", i_Stars);
        giveDownloadedBooks("bk-lost-star");
        ReaderActivity reader = openFromHome("bk-lost-star");
        showsPage(choose(reader, R.id.control_left_b_readToMe), 4, 4);
        // frames as the clock goes: the dialogs' shining stars (a running animation) would otherwise move the clock on
        // by themselves, frame after frame, and run the dialogs' timers at once
        ShadowChoreographer.setPaused(true);
        reader.findViewById(R.id.reader_btn_next).performClick();
        // a moment on the last-page controls, then the stars fly in one by one
        assertTrue(StartHarness.waitFor(() -> dialog(reader, "COLLECT_STAR") != null, 3_000));
        return reader;
    }

    /**
     * The user gets the books in the backend's library and the app downloads them; then the program starts again, with
     * the books owned and on the device.
     */
    private void giveDownloadedBooks(String... i_BookIds) throws Exception {
        String userId = RefManager.getInstance().getUserController().GetCurrentUser().getUserId();
        JSONObject libraries = m_Server.object("library");
        JSONArray library = libraries.optJSONArray(userId);
        if (library == null) libraries.put(userId, library = new JSONArray());
        BookController books = RefManager.getInstance().getBookController();
        for (String id : i_BookIds) {
            library.put(new JSONObject().put("bookId", id).put("purchased", true).put("addedDate", "2024-01-01T00:00:00Z"));
            Book book = books.GetBook(id);
            books.DownloadBook(book, "");
            assertTrue(StartHarness.waitFor(() -> books.IsBookDownloaded(book), 20_000));
        }
        // the home page rebuilt after the library changed, then the end of the process
        StartHarness.settle(500);
        m_Home.pause().stop().destroy();
        StartHarness.resetProcess();
        m_Home = StartHarness.launch();
        StartHarness.awaitInitialization();
        assertTrue(StartHarness.waitFor(() -> StartHarness.homeModules(m_Home.get()).size() > 0, 10_000));
    }

    /** Taps the book's cell on the home screen and starts the reader the app asks for. */
    private ReaderActivity openFromHome(String i_BookId) throws Exception {
        MainMenuActivity home = m_Home.get();
        BookCell cell = null;
        ArrayList<BookCell> list = null;
        for (HBookAdapter adapter : bookAdapters(home.findViewById(R.id.main_content_scrollview))) {
            for (BookCell c : adapter.getSource()) {
                if (cell == null && c.getBook().getId().equals(i_BookId)) {
                    cell = c;
                    list = adapter.getSource();
                }
            }
        }
        assertNotNull("a cell of " + i_BookId, cell);
        assertEquals(BookCell.STATE.AVAILABLE, cell.getState());
        cell.handleClick(list);
        ReaderActivity reader = startReader();
        assertFalse(reader.isSampleBook());
        return reader;
    }

    /**
     * The sample of a book the user does not own, as the preview gets it: the app asks the core for the sample's
     * address, downloads it, and the home screen starts the reader on it.
     */
    private ReaderActivity openSample(String i_BookId) throws Exception {
        BookController books = RefManager.getInstance().getBookController();
        Book book = books.GetBook(i_BookId);
        String[] url = new String[1];
        ContentManager.NotificationListener preview = (type, data) -> {
            if (type == 8) url[0] = (String) data.get("url");
        };
        ContentManager.addNotificationListener(preview);
        books.ReadBookSample(book);
        assertTrue(StartHarness.waitFor(() -> url[0] != null, 10_000));
        ContentManager.removeNotificationListener(preview);
        books.DownloadBookSampleReadium(book, url[0]);
        ReaderActivity reader = startReader();
        assertTrue(reader.isSampleBook());
        return reader;
    }

    /** Starts the reader the home screen asked for, the home screen going to the background meanwhile. */
    private ReaderActivity startReader() throws Exception {
        MainMenuActivity home = m_Home.get();
        assertTrue(StartHarness.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 10_000));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        m_Home.pause();
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        m_Readers.add(reader);
        m_Home.stop();
        StartHarness.settle(50);
        return reader.get();
    }

    /** The reader went back to the home screen: it ends and the home screen comes to the front again. */
    private void backHome(ReaderActivity i_Reader) throws Exception {
        assertTrue(i_Reader.isFinishing());
        assertEquals(MainMenuActivity.class.getName(), shadowOf(i_Reader).getNextStartedActivity().getComponent().getClassName());
        ActivityController<ReaderActivity> reader = m_Readers.remove(m_Readers.size() - 1);
        reader.pause();
        m_Home.restart().resume();
        reader.stop().destroy();
        StartHarness.settle(50);
    }

    private static ArrayList<HBookAdapter> bookAdapters(View v) {
        ArrayList<HBookAdapter> out = new ArrayList<>();
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof HBookAdapter) {
            out.add((HBookAdapter) ((RecyclerView) v).getAdapter());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(bookAdapters(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The backend's record of the user's first reader. */
    private JSONObject serverProfile() {
        String userId = RefManager.getInstance().getUserController().GetCurrentUser().getUserId();
        return m_Server.object("profiles").optJSONArray(userId).optJSONObject(0);
    }

    private int serverProgression(String i_ProfileId, String i_BookId) {
        JSONArray list = m_Server.object("bookprofiles").optJSONArray(i_ProfileId);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (i_BookId.equals(list.optJSONObject(i).optString("bookId"))) return list.optJSONObject(i).optInt("progression");
        }
        return -1;
    }

    // ---- the reader's screen

    private static Fragment content(ReaderActivity i_Reader) {
        return i_Reader.getSupportFragmentManager().findFragmentById(R.id.reader_content_fragment);
    }

    private static View readerMenu(ReaderActivity i_Reader) {
        return i_Reader.getSupportFragmentManager().findFragmentById(R.id.reader_menu_fragment).getView();
    }

    private static DialogFragment dialog(ReaderActivity i_Reader, String i_Tag) {
        DialogFragment dialog = (DialogFragment) i_Reader.getSupportFragmentManager().findFragmentByTag(i_Tag);
        return dialog != null && dialog.isResumed() ? dialog : null;
    }

    /** A read mode chosen on the first screen: the renderer page shows and is ready. */
    private static ReaderWebViewFragment choose(ReaderActivity i_Reader, int i_Mode) throws Exception {
        touch(i_Reader.findViewById(i_Mode));
        return ready(i_Reader);
    }

    /** The renderer page in the reader has loaded and tells the reader it is ready. */
    private static ReaderWebViewFragment ready(ReaderActivity i_Reader) throws Exception {
        ReaderWebViewFragment page = (ReaderWebViewFragment) shadowOf((WebView) i_Reader.getReaderWebViewFragment().getView()).getJavascriptInterface("ReaderBridge");
        page.onReaderInitialized();
        StartHarness.settle(50);
        return page;
    }

    /** The navigation bar's previous, next, page menu and font buttons. */
    private static void assertVisibility(ReaderActivity i_Reader, int i_Prev, int i_Next, int i_Menu, int i_Font) {
        assertEquals("previous", i_Prev, i_Reader.findViewById(R.id.reader_btn_previous).getVisibility());
        assertEquals("next", i_Next, i_Reader.findViewById(R.id.reader_btn_next).getVisibility());
        assertEquals("menu", i_Menu, i_Reader.findViewById(R.id.reader_btn_menu).getVisibility());
        assertEquals("font", i_Font, i_Reader.findViewById(R.id.reader_btn_font).getVisibility());
    }

    /** A finger put down on the view (the reader's control buttons act on touch down). */
    private static void touch(View i_View) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        i_View.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        StartHarness.settle(50);
    }

    private static void fling(View i_View, float i_FromX, float i_ToX) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        i_View.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, i_FromX, 200, 0));
        i_View.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (i_FromX + i_ToX) / 2, 200, 0));
        i_View.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, i_ToX, 200, 0));
        StartHarness.settle(50);
    }

    // ---- the renderer page's part

    /** What the web view's client answers for a request of the page under the reader's origin. */
    private static WebResourceResponse fetch(WebView i_Web, String i_Path) {
        Uri url = Uri.parse("https://appassets.androidplatform.net" + i_Path);
        return shadowOf(i_Web).getWebViewClient().shouldInterceptRequest(i_Web, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        });
    }

    /** The pagination the page reports when it shows page n of the book's pages (fixed layout: one page per spine item). */
    private static void showsPage(ReaderWebViewFragment i_Page, int i_Page1, int i_Count) throws Exception {
        i_Page.onPaginationChanged(new JSONObject()
                .put("isFixedLayout", true).put("spineItemCount", i_Count)
                .put("openPages", new JSONArray().put(new JSONObject().put("idref", "pg" + i_Page1).put("spineItemIndex", i_Page1 - 1)))
                .put("canGoLeft", i_Page1 > 1).put("canGoRight", i_Page1 < i_Count)
                .put("canGoPrev", i_Page1 > 1).put("canGoNext", i_Page1 < i_Count)
                .put("pageCount", i_Count).put("progression", i_Page1).toString());
        StartHarness.settle(50);
    }

    /** The command sent to the page, counted from the end (-1 the last). */
    private static String command(int i_FromEnd) {
        List<String> all = RecordingWebView.SCRIPTS;
        return all.size() + i_FromEnd < 0 ? null : all.get(all.size() + i_FromEnd);
    }

    /** The argument of the last open-book request. */
    private static JSONObject openBookRequest() throws Exception {
        List<String> all = RecordingWebView.SCRIPTS;
        for (int i = all.size() - 1; i >= 0; i--) {
            String script = all.get(i);
            if (script.startsWith("reader.openBook(")) return new JSONObject(script.substring("reader.openBook(".length(), script.length() - 2));
        }
        throw new AssertionError("no open-book request in " + all);
    }
}
