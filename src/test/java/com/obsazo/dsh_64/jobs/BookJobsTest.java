/*
 * These tests drive the home screen of the app against a local backend and check book unlocking,
 * sample preview and book download from the book cells. StartHarness.begin supplies the backend
 * before each test, and launchAs stores a user and launches MainMenuActivity. The tests then tap
 * cells, dialogs and alerts. Each result is checked in three places: the views, the app's
 * controllers reached through RefManager, and the backend's JSON objects ("profiles", "library"),
 * which the helpers read and edit in place. tearDown must destroy any ReaderActivity a test built
 * before StartHarness.end closes the home activity.
 */
package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.adapters.HBookAdapter;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.fragments.BookDetailsFragment;
import com.obsazo.dsh_64.fragments.FragmentHorizontalList;
import com.obsazo.dsh_64.fragments.GridBooksFragment;
import com.obsazo.dsh_64.fragments.MainScreenFragment;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.widgets.FlipAnimation;
import com.evtetec.Book;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * Book details and the unlock slider, preview (the sample's download and its reader) and download (a book through the
 * queue, cancel it, the data plan's confirmation, delete it), from a book cell of the home screen.
 * Robolectric's Wi-Fi has no network until a test gives it one, so the app's NativeAccess says it is not on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookJobsTest {
    /** The states in which a tap on a cell opens the book. */
    private static final EnumSet<BookCell.STATE> READY = EnumSet.of(BookCell.STATE.AVAILABLE, BookCell.STATE.DECRYPTED, BookCell.STATE.DECRYPTED_READY_FOR_SPARKLES);
    /**
     * Tests change its JSON objects directly. They set slowCdn to a package path when a download's
     * in-between state must be observed, and set it back to null when a download must finish.
     */
    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Controller;
    /**
     * Only the preview test builds a reader, so this stays null in the other tests and tearDown
     * skips it.
     */
    private ActivityController<ReaderActivity> m_Reader;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test works on the server object this call returns.
        m_Server = StartHarness.begin();
    }

    @After
    public void tearDown() throws Exception {
        // The reader goes through pause, stop and destroy in lifecycle order, before the harness
        // ends the home activity held in m_Controller.
        if (m_Reader != null) m_Reader.pause().stop().destroy();
        StartHarness.end(m_Controller);
    }

    /**
     * The French qualifier makes the slider open on the French edition. Expected texts come from
     * LocalizationManager, so they follow whatever the locale resolves to.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
    public void theSliderShowsTheEditionsOfABookAndUnlocksItWithTokensOrSaysWhyNot() throws Exception {
        // Set before launch so the app loads this balance. The unlock below costs 2 (3 - 2 = 1,
        // checked at 133), and the raft's cost of 3 is then more than the 1 left.
        profile("profile-rivera-alex").put("credits", 3);
        MainMenuActivity activity = launchAs("user-rivera");
        LocalizationManager strings = LocalizationManager.getInstance();

        // the French edition from the localized carousel: the slider lists both editions of the book
        tap(cell("localized", "bk-etoile"));
        DialogFragment slider = StartHarness.dialog(activity, "SLIDER", 5_000);
        List<String> editions = new ArrayList<>();
        // The slider's "book_cells" argument lists one cell per edition; the cast is unchecked.
        for (BookCell c : (ArrayList<BookCell>) slider.getArguments().getSerializable("book_cells")) editions.add(c.getBook().getId());
        assertEquals(2, editions.size());
        assertTrue(editions.contains("bk-lost-star") && editions.contains("bk-etoile"));
        TextView edition = slider.getView().findViewById(R.id.slider_localized_text);
        assertEquals(strings.getLocalizedString(LocalizationManager.UNLOCK_DETAIL_TRANSLATED_EDITION), edition.getText().toString());
        // The button text is a format whose first %d is replaced by the price, here 2 tokens.
        assertEquals(strings.getLocalizedString(LocalizationManager.UNLOCK_PURCHASE_MORE_TOKENS).replaceFirst("%d", "2"), StartHarness.text(slider.getView(), R.id.slider_button_text));

        // its card: cover side first; a tap turns it over to the title, language, pages and synopsis
        View pager = slider.getView().findViewById(R.id.slider_pager);
        // The pager fades in, so the card is read only once its alpha reaches 1.
        assertTrue(StartHarness.waitFor(() -> pager.getAlpha() == 1f, 3_000));
        View card = card(slider).getView();
        assertEquals("Luna et l'\u00e9toile perdue", StartHarness.text(card, R.id.book_details_rear_title));
        assertEquals("FR", StartHarness.text(card, R.id.book_details_lang));
        assertEquals("4", StartHarness.text(card, R.id.book_details_page_count));
        assertTrue(StartHarness.text(card, R.id.book_details_rear_synopsis).startsWith("Luna, la chatte de la lune"));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.book_details_rear).getVisibility());
        // tapShown starts the flip; turn then runs the animation to its end, and only after that
        // are the front and rear visibilities swapped.
        StartHarness.tapShown(card.findViewById(R.id.book_details_front));
        turn(card.findViewById(R.id.book_details_root));
        assertEquals(View.VISIBLE, card.findViewById(R.id.book_details_rear).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.book_details_front).getVisibility());

        // the arrow steps to the other edition
        String shown = bookOf(card(slider));
        // Which arrow leads to the other edition depends on the order of the slider's cells. If
        // bk-etoile is first, the right arrow reaches bk-lost-star; otherwise the left one does.
        View arrow = slider.getView().findViewById(editions.indexOf("bk-etoile") == 0 ? R.id.slider_localized_button_right : R.id.slider_localized_button_left);
        arrow.performClick();
        // Gives the pager time to scroll before the card on show is read.
        StartHarness.settle(300);
        assertEquals("bk-lost-star", bookOf(card(slider)));
        assertEquals(strings.getLocalizedString(LocalizationManager.UNLOCK_DETAIL_ENGLISH_EDITION), edition.getText().toString());
        slider.getView().findViewById(editions.indexOf("bk-etoile") == 0 ? R.id.slider_localized_button_left : R.id.slider_localized_button_right).performClick();
        StartHarness.settle(300);
        assertEquals(shown, bookOf(card(slider)));

        // unlocked with 2 of Alex's 3 tokens: the server's library has it, the slider closes
        StartHarness.tapShown(slider.getView().findViewById(R.id.slider_purchase_button));
        // The unlock is asynchronous, so the test waits for the server's library rather than for
        // the view.
        assertTrue(StartHarness.waitFor(() -> owned("user-rivera", "bk-etoile"), 10_000));
        assertEquals(1, profile("profile-rivera-alex").getInt("credits"));
        assertTrue(StartHarness.waitFor(() -> StartHarness.shown(activity, "SLIDER") == null, 10_000));
        // The app's own controllers must agree with the server: the book is owned and one token is
        // left.
        assertTrue(RefManager.getInstance().getBookController().IsBookOwned(RefManager.getInstance().getBookController().GetBook("bk-etoile")));
        assertEquals(1, RefManager.getInstance().getUserController().GetCurrentUserProfile().getCredits());

        // the raft costs 3: not enough tokens, nothing bought
        tap(cell("module-new", "bk-raft"));
        // With 1 token against a price of 3, the purchase button raises the not-enough alert, and
        // the slider stays open underneath it.
        StartHarness.tapShown(StartHarness.dialog(activity, "SLIDER", 5_000).getView().findViewById(R.id.slider_purchase_button));
        assertEquals(strings.getLocalizedString(LocalizationManager.UNLOCK_NOT_ENOUGH), String.valueOf(shadowOf(alert()).getMessage()));
        // The neutral button dismisses the alert; the slider is found again only to be closed.
        alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StartHarness.dialog(activity, "SLIDER", 5_000).getView().findViewById(R.id.slider_close_button).performClick();
        StartHarness.settle(300);
        assertFalse(owned("user-rivera", "bk-raft"));

        // the dam is for subscribers only
        tap(cell("module-new", "bk-big-dam"));
        DialogFragment dam = StartHarness.dialog(activity, "SLIDER", 5_000);
        assertEquals(strings.getLocalizedString(LocalizationManager.UNLOCK_SUBSCRIBER_ONLY), StartHarness.text(dam.getView(), R.id.slider_button_text));
        StartHarness.tapShown(dam.getView().findViewById(R.id.slider_purchase_button));
        StartHarness.settle(300);
        // This alert shows its message in a TextView set from HTML, so the expected text goes
        // through Html.fromHtml too.
        TextView message = (TextView) shadowOf(alert()).getView();
        assertEquals(android.text.Html.fromHtml(strings.getLocalizedString(LocalizationManager.UNLOCK_SUBSCRIBER_ONLY_MESSAGE)).toString(), message.getText().toString());
        assertFalse(owned("user-rivera", "bk-big-dam"));
        // A refused unlock leaves the balance at the 1 left after the first purchase.
        assertEquals(1, profile("profile-rivera-alex").getInt("credits"));
    }

    @Test
    public void thePreviewDownloadsTheSampleWithItsProgressAndOpensItInTheReader() throws Exception {
        // Only the sample package is slowed, so the preview's progress can be caught strictly
        // between 0 and 100.
        m_Server.slowCdn = "/package/sample.bkp";
        MainMenuActivity activity = launchAs("user-rivera");
        tap(cell("module-new", "bk-lost-star"));
        DialogFragment slider = StartHarness.dialog(activity, "SLIDER", 5_000);
        BookDetailsFragment card = card(slider);
        assertEquals("bk-lost-star", bookOf(card));
        // the preview waits for the cover; it is on the card's back
        assertTrue(StartHarness.waitFor(() -> card.getView().findViewById(R.id.book_details_progressBar).getVisibility() == View.GONE, 10_000));
        StartHarness.tapShown(card.getView().findViewById(R.id.book_details_front));
        turn(card.getView().findViewById(R.id.book_details_root));
        StartHarness.tapShown(card.getView().findViewById(R.id.book_details_rear_preview));

        // the sample comes down with its progress, then the reader starts on it and the preview closes
        DialogFragment preview = StartHarness.dialog(activity, "PREVIEW", 5_000);
        ProgressBar progress = preview.getView().findViewById(R.id.preview_progressBar);
        assertTrue(StartHarness.waitFor(() -> progress.getProgress() > 0 && progress.getProgress() < 100, 10_000));
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity then
        // takes it.
        assertTrue(StartHarness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 15_000));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isSample", false));
        assertEquals("bk-lost-star", ((Book) intent.getSerializableExtra("book")).getId());
        // The reader is given the path of the sample file the download wrote.
        assertTrue(new File(intent.getStringExtra("bookPath")).isFile());
        assertTrue(StartHarness.waitFor(() -> StartHarness.shown(activity, "PREVIEW") == null, 5_000));
        // The home activity is paused before the reader is built from the same intent. m_Reader
        // keeps the reader so tearDown can destroy it.
        m_Controller.pause();
        m_Reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        assertTrue(m_Reader.get().isSampleBook());
        // Previewing a sample does not make the book owned.
        assertFalse(RefManager.getInstance().getBookController().IsBookOwned(RefManager.getInstance().getBookController().GetBook("bk-lost-star")));
    }

    @Test
    public void anOwnedBookIsDownloadedAfterTheDataPlanQuestionCancelledAndDeleted() throws Exception {
        // Seeded before launch: the raft is purchased but not on the device, so it appears in
        // my-books as OWNED with its download status shown.
        m_Server.object("library").put("user-rivera", new JSONArray().put(new JSONObject().put("bookId", "bk-raft").put("purchased", true).put("addedDate", "2024-01-01T00:00:00Z")));
        m_Server.slowCdn = "/package/book.bkp";
        MainMenuActivity activity = launchAs("user-rivera");
        Book raft = RefManager.getInstance().getBookController().GetBook("bk-raft");
        assertEquals(BookCell.STATE.OWNED, cellOf("my-books", "bk-raft").getState());
        assertEquals(View.VISIBLE, cell("my-books", "bk-raft").findViewById(R.id.book_download_status).getVisibility());

        // off Wi-Fi the app asks first; yes: the download runs, the cell's overlay shrinks as it goes
        tap(cell("my-books", "bk-raft"));
        // Without a Wi-Fi network the tap raises the data-plan alert first; accepting it starts
        // the download.
        confirmDataPlan();
        // The cell's controls overlay shrinks vertically as the download proceeds, so a scaleY
        // below 1 shows the download has started.
        assertTrue(StartHarness.waitFor(() -> cellOf("my-books", "bk-raft").getState() == BookCell.STATE.IS_DOWNLOADING && cell("my-books", "bk-raft").findViewById(R.id.cb_rl_controls).getScaleY() < 1f, 10_000));

        // a tap on the downloading cell cancels it: nothing on the device, the cell offers the download again
        tap(cell("my-books", "bk-raft"));
        assertTrue(StartHarness.waitFor(() -> cellOf("my-books", "bk-raft").getState() == BookCell.STATE.OWNED, 10_000));
        assertFalse(RefManager.getInstance().getBookController().IsBookDownloaded(raft));

        // again, on Wi-Fi now: no question, the book comes down to the end and its cell opens it from now on
        m_Server.slowCdn = null;
        // A WifiInfo with network id 1 becomes the manager's connection, so the app now sees Wi-Fi
        // and asks nothing.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setNetworkId(1);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connected);
        // The number of alerts shown so far; the same count at 217 shows that no data-plan
        // question came up this time.
        int alerts = ShadowAlertDialog.getShownDialogs().size();
        tap(cell("my-books", "bk-raft"));
        assertTrue(StartHarness.waitFor(() -> RefManager.getInstance().getBookController().IsBookDownloaded(raft), 20_000));
        assertEquals(alerts, ShadowAlertDialog.getShownDialogs().size());
        // On failure the message is the cell's last state. The cell must reach one of the READY
        // states with its controls overlay hidden.
        assertTrue(cellOf("my-books", "bk-raft").getState().toString(), StartHarness.waitFor(() -> READY.contains(cellOf("my-books", "bk-raft").getState())
                && cell("my-books", "bk-raft").findViewById(R.id.cb_rl_controls).getVisibility() != View.VISIBLE, 5_000));

        // my books' grid, trash mode: the cell's delete button removes the book from the device, not from the library
        module("my-books").getView().findViewById(R.id.carousel_book_allbooks).performClick();
        StartHarness.settle(500);
        GridBooksFragment grid = (GridBooksFragment) StartHarness.page(activity, GridBooksFragment.class);
        grid.getView().findViewById(R.id.gridbooks_button).performClick();
        StartHarness.settle(300);
        RecyclerView list = grid.getView().findViewById(R.id.gridbooks_list);
        View delete = list.getChildAt(0).findViewById(R.id.book_btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        StartHarness.settle(300);
        // Deleting removes only the file. Ownership stays both in the app (234) and on the server
        // (235).
        assertFalse(RefManager.getInstance().getBookController().IsBookDownloaded(raft));
        assertEquals(BookCell.STATE.OWNED, ((HBookAdapter) list.getAdapter()).getSource().get(0).getState());
        assertTrue(RefManager.getInstance().getBookController().IsBookOwned(raft));
        assertTrue(owned("user-rivera", "bk-raft"));
    }

    @Test
    public void anUnlockTheServerRefusesShowsItsReasonAndBuysNothing() throws Exception {
        // Launched before the credits are lowered, so the app keeps the balance it loaded and the
        // server alone knows of the change.
        MainMenuActivity activity = launchAs("user-rivera");
        // Alex's tokens were spent on another device meanwhile: the app still counts 8
        profile("profile-rivera-alex").put("credits", 1);
        tap(cell("module-new", "bk-lost-star"));
        DialogFragment slider = StartHarness.dialog(activity, "SLIDER", 5_000);
        StartHarness.tapShown(slider.getView().findViewById(R.id.slider_purchase_button));
        // The server refuses the unlock; its error text is compared literally here rather than
        // through LocalizationManager.
        assertTrue(StartHarness.waitFor(() -> alert() != null && alert().isShowing(), 10_000));
        assertEquals("An error occurred", String.valueOf(shadowOf(alert()).getTitle()));
        assertEquals("You do not have enough tokens to unlock this book.", String.valueOf(shadowOf(alert()).getMessage()));
        assertFalse(owned("user-rivera", "bk-lost-star"));
        assertEquals(1, profile("profile-rivera-alex").getInt("credits"));
        assertFalse(RefManager.getInstance().getBookController().IsBookOwned(RefManager.getInstance().getBookController().GetBook("bk-lost-star")));
        // After the refusal the slider stays open.
        assertNotNull(StartHarness.shown(activity, "SLIDER"));
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** The app's store holds this user of the stand-in (a launch after its sign-in); launched, the home screen built. */
    private MainMenuActivity launchAs(String i_UserId) throws Exception {
        // storeUser puts the user into the app's store before launch, so the app starts signed in;
        // started waits up to one second for the home screen.
        StartHarness.storeUser(m_Server, i_UserId);
        m_Controller = StartHarness.launch();
        return StartHarness.started(m_Controller, 1_000);
    }

    /**
     * Looks only among the children of MainScreenFragment instances, and fails with the module id
     * rather than returning null.
     */
    private FragmentHorizontalList module(String i_Id) {
        for (Fragment f : m_Controller.get().getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MainScreenFragment)) continue;
            for (Fragment m : f.getChildFragmentManager().getFragments()) {
                if (m instanceof FragmentHorizontalList && i_Id.equals(((FragmentHorizontalList) m).getModuleId())) return (FragmentHorizontalList) m;
            }
        }
        throw new AssertionError("no module " + i_Id);
    }

    /** The view of the book's cell in a home module (scrolled into view). */
    private View cell(String i_Module, String i_BookId) {
        // Reads the view through the adapter's cells, because the RecyclerView binds views only
        // for visible positions.
        RecyclerView list = module(i_Module).getView().findViewById(R.id.carousel_book_list);
        List<BookCell> cells = ((HBookAdapter) list.getAdapter()).getSource();
        int position = 0;
        while (!cells.get(position).getBook().getId().equals(i_BookId)) position++;
        // A position that is not bound yet is scrolled to, then given 200 ms to lay out before its
        // holder is read.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            try {
                StartHarness.settle(200);
            } catch (InterruptedException e) {
                // Rethrown unchecked so cell declares no checked exception; the wait conditions at
                // 202 and 218 call it.
                throw new IllegalStateException(e);
            }
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the model cell, whose state tests compare, without scrolling or touching views.
     */
    private BookCell cellOf(String i_Module, String i_BookId) {
        RecyclerView list = module(i_Module).getView().findViewById(R.id.carousel_book_list);
        for (BookCell c : ((HBookAdapter) list.getAdapter()).getSource()) if (c.getBook().getId().equals(i_BookId)) return c;
        throw new AssertionError("no cell of " + i_BookId);
    }

    private static void tap(View i_Cell) throws InterruptedException {
        i_Cell.findViewById(R.id.book_thumbnail).performClick();
        // The 500 ms let the dialog or alert opened by the tap appear before the caller looks for
        // it.
        StartHarness.settle(500);
    }

    /** The slider's card on show. */
    private static BookDetailsFragment card(DialogFragment i_Slider) {
        // More than one BookDetailsFragment can be attached to the slider. The card on show is the
        // one with a view whose "index" argument equals the pager's current item.
        int current = ((ViewPager) i_Slider.getView().findViewById(R.id.slider_pager)).getCurrentItem();
        for (Fragment f : i_Slider.getChildFragmentManager().getFragments()) {
            if (f instanceof BookDetailsFragment && f.getView() != null && f.getArguments().getInt("index") == current) return (BookDetailsFragment) f;
        }
        throw new AssertionError("no card at " + current);
    }

    private static String bookOf(BookDetailsFragment i_Card) {
        // The card's book comes from the BookCell in its "cell" argument.
        return ((BookCell) i_Card.getArguments().getSerializable("cell")).getBook().getId();
    }

    private void confirmDataPlan() throws InterruptedException {
        // The wait's result is not asserted; if no alert shows, the title check below fails
        // instead.
        StartHarness.waitFor(() -> alert() != null && alert().isShowing(), 5_000);
        LocalizationManager strings = LocalizationManager.getInstance();
        assertEquals(strings.getLocalizedString(LocalizationManager.ALERT_DATA_PLAN_TITLE), String.valueOf(shadowOf(alert()).getTitle()));
        assertEquals(strings.getLocalizedString(LocalizationManager.ALERT_DATA_PLAN_MESSAGE_2), String.valueOf(shadowOf(alert()).getMessage()));
        // The positive button accepts the data plan, and the download goes ahead.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHarness.settle(300);
    }

    private static AlertDialog alert() {
        // Returns the most recent alert Robolectric recorded, or null when none was shown. The
        // waits at 246 and 316 guard against that null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The card's flip runs its course, as the frames of its half second draw it. */
    private static void turn(View i_Card) {
        Animation flip = i_Card.getAnimation();
        // The card's pending animation must be the flip that the tap started.
        assertTrue(flip instanceof FlipAnimation);
        // The view's own size is passed as both its size and its parent's before any frame is
        // computed.
        flip.initialize(i_Card.getWidth(), i_Card.getHeight(), i_Card.getWidth(), i_Card.getHeight());
        // The first frame at the current time starts the animation; the second, 600 ms later, is
        // past its end, so it finishes and its end effects run.
        flip.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        flip.getTransformation(SystemClock.uptimeMillis() + 600, new Transformation());
    }

    private JSONObject profile(String i_ProfileId) throws Exception {
        // Profiles are looked up only under "user-rivera". The returned JSONObject is the server's
        // own, so put calls change what the server holds.
        JSONArray profiles = m_Server.object("profiles").getJSONArray("user-rivera");
        for (int i = 0; i < profiles.length(); i++) if (profiles.getJSONObject(i).getString("profileId").equals(i_ProfileId)) return profiles.getJSONObject(i);
        throw new AssertionError("no profile " + i_ProfileId);
    }

    private boolean owned(String i_UserId, String i_BookId) {
        // optJSONArray gives null for a user with no library, and the loop guard treats that as
        // not owned. A missing bookId reads as an empty string and matches no id.
        JSONArray library = m_Server.object("library").optJSONArray(i_UserId);
        for (int i = 0; library != null && i < library.length(); i++) if (i_BookId.equals(library.optJSONObject(i).optString("bookId"))) return true;
        return false;
    }
}
