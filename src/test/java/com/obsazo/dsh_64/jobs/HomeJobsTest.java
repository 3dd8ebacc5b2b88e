package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.adapters.HBookAdapter;
import com.obsazo.dsh_64.adapters.HFranchiseAdapter;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.fragments.BookFeatureFragment;
import com.obsazo.dsh_64.fragments.FragmentHorizontalList;
import com.obsazo.dsh_64.fragments.GridBooksFragment;
import com.obsazo.dsh_64.fragments.MainScreenFragment;
import com.obsazo.dsh_64.fragments.ShopFragment;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.modals.AgeGateDialog;
import com.obsazo.dsh_64.modals.ManageReaderDialog;
import com.obsazo.dsh_64.modals.StreamVideoPopup;
import com.obsazo.dsh_64.modals.UnlockSliderPagerPopup;
import com.obsazo.dsh_64.widgets.BannerPagerAdapter;
import com.evtetec.id.android.activities.DIDLightBoxActivity;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The home screen (banner carousel and its tap behaviours, book carousels, the featured carousel, the characters
 * carousel and its book row, the "see all" grid, my library) and search from the HUD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeJobsTest {
    private BackendServer m_Server;
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        m_Server = StartHarness.begin();
    }

    @After
    public void tearDown() throws Exception {
        StartHarness.end(m_Controller);
    }

    @Test
    public void theHomeScreensCarouselsAndBannersLeadToTheirBooks() throws Exception {
        MainMenuActivity activity = launchHome();

        // the featured carousel: the CDN's picture behind it, a tap on it opens the carousel's book
        BookFeatureFragment featured = (BookFeatureFragment) module("module-featured");
        ImageView background = (ImageView) featured.getView().findViewById(R.id.carousel_book_feature_background);
        assertTrue(StartHarness.waitFor(() -> background.getDrawable() instanceof BitmapDrawable, 10_000));
        background.performClick();
        StartHarness.settle(300);
        assertEquals("bk-lost-star", slider().getArguments().getString("selected_id"));
        NavigationManager.getInstance().back();
        StartHarness.settle(300);
        assertNull(dialog(UnlockSliderPagerPopup.class));

        // the characters carousel: the default character's books, then another character's
        FragmentHorizontalList characters = module("characters");
        assertEquals(titlesOf("fr-luna"), StartHarness.homeModules(activity).get(2).items);
        RecyclerView franchises = (RecyclerView) characters.getView().findViewById(R.id.carousel_franchise_list);
        View river = null;
        for (int i = 0; i < franchises.getChildCount() && river == null; i++) {
            View cell = franchises.getChildAt(i);
            if (((HFranchiseAdapter) franchises.getAdapter()).getItem(franchises.getChildAdapterPosition(cell)).getFranchise().getId().equals("fr-river")) river = cell;
        }
        river.findViewById(R.id.franchise_thumbnail).performClick();
        StartHarness.settle(500);
        assertEquals(new HashSet<>(titlesOf("fr-river")), new HashSet<>(StartHarness.homeModules(activity).get(2).items));

        // "see all" of a carousel: the grid of its books with their count
        module("module-new").getView().findViewById(R.id.carousel_book_allbooks).performClick();
        StartHarness.settle(500);
        GridBooksFragment grid = grid();
        assertEquals(titlesOfCarousel("module-new"), gridTitles(grid));
        assertEquals(Arrays.asList("New Releases", LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_MORE_BOOKS).replaceFirst("%d", "3")),
                gridTexts(grid));
        activity.onBackPressed();
        StartHarness.settle(500);
        assertNull(grid());

        // the banners a guest without subscription gets, in the game configuration's order
        ViewPager banners = (ViewPager) activity.findViewById(R.id.carousel_banner_viewpager);
        assertEquals(Arrays.asList("banner-welcome", "banner-featured", "banner-book", "banner-shop", "banner-readers", "banner-video", "banner-register"),
                StartHarness.homeModules(activity).get(0).items);
        // "featured" scrolls the page until the featured carousel is seen whole
        View page = activity.findViewById(R.id.main_content_scrollview);
        assertTrue(bottomOf(featured.getView()) > bottomOf(page));
        tapBanner(banners, "banner-featured");
        for (int frame = 0; frame < 30; frame++) drawFrame(activity);
        assertTrue(page.getScrollY() > 0);
        assertTrue(bottomOf(featured.getView()) <= bottomOf(page));
        // "book" opens its book
        tapBanner(banners, "banner-book");
        assertEquals("bk-raft", slider().getArguments().getString("selected_id"));
    }

    @Test
    public void eachBannerRunsItsBehaviour() throws Exception {
        MainMenuActivity activity = launchHome();
        ViewPager banners = (ViewPager) activity.findViewById(R.id.carousel_banner_viewpager);

        // "welcome" does nothing
        tapBanner(banners, "banner-welcome");
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // "shop" opens the shop behind the age gate
        tapBanner(banners, "banner-shop");
        passAgeGate(Calendar.getInstance().get(Calendar.YEAR) - 35);
        StartHarness.settle(500);
        assertNotNull(fragment(ShopFragment.class));
        NavigationManager.getInstance().back();
        StartHarness.settle(500);

        // "readers" opens the readers' management behind the age gate
        tapBanner(banners, "banner-readers");
        passAgeGate(Calendar.getInstance().get(Calendar.YEAR) - 35);
        StartHarness.settle(500);
        assertNotNull(dialog(ManageReaderDialog.class));
        dialog(ManageReaderDialog.class).dismiss();
        StartHarness.settle(300);

        // "video" plays its video
        tapBanner(banners, "banner-video");
        StreamVideoPopup video = (StreamVideoPopup) dialog(StreamVideoPopup.class);
        assertEquals("http://127.0.0.1:8765/cdn/banners/banner-video/assets/video.mp4", video.getArguments().getString("url"));
        NavigationManager.getInstance().back();
        StartHarness.settle(300);

        // "register" opens the sign-in lightbox
        shadowOf(activity).clearNextStartedActivities();
        tapBanner(banners, "banner-register");
        Intent lightBox = shadowOf(activity).getNextStartedActivity();
        assertEquals(DIDLightBoxActivity.class.getName(), lightBox.getComponent().getClassName());
    }

    @Test
    public void theBooksTheUserOwnsAreInMyLibraryAndASubscriberGetsItsBanners() throws Exception {
        launchHome();
        // the guest's subscription and a book it bought reach the server from elsewhere; the next launch syncs them
        String userId = RefManager.getInstance().getUserController().GetCurrentUser().getUserId();
        m_Server.object("users").getJSONObject(userId).put("subscriber", true);
        m_Server.object("library").put(userId, new JSONArray().put(new JSONObject().put("bookId", "bk-raft").put("purchased", true).put("addedDate", "2024-01-02T00:00:00Z")));
        m_Controller.pause().stop().destroy();
        m_Controller = null;
        StartHarness.resetProcess();
        MainMenuActivity activity = launchHome();
        StartHarness.waitFor(() -> !StartHarness.homeModules(activity).get(6).items.isEmpty(), 5_000);

        List<StartHarness.HomeModule> modules = StartHarness.homeModules(activity);
        String myLibrary = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_LIBRARY_TITLE);
        assertEquals("my-books " + myLibrary, modules.get(3).id + " " + modules.get(3).title);
        assertEquals(Arrays.asList("Otto Builds a Raft"), modules.get(3).items);
        // its info button tells what my library is
        module("my-books").getView().findViewById(R.id.carousel_info_button).performClick();
        StartHarness.settle(300);
        assertTrue(texts(activity.getWindow().getDecorView()).contains(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_LIBRARY_INFO)));
        // the books it might like leave out the one it owns
        assertEquals(new HashSet<>(Arrays.asList("Luna and the Lost Star", "Bea's Big Dam")), new HashSet<>(modules.get(6).items));
        // a subscriber's banners: the subscribers' one, not the shop's (for those without subscription)
        assertEquals(Arrays.asList("banner-welcome", "banner-featured", "banner-book", "banner-readers", "banner-video", "banner-register", "banner-subscribers"),
                modules.get(0).items);

        // "see all" of my library: its grid, with the trash button of downloaded books
        module("my-books").getView().findViewById(R.id.carousel_book_allbooks).performClick();
        StartHarness.settle(500);
        GridBooksFragment grid = grid();
        assertEquals(Arrays.asList("Otto Builds a Raft"), gridTitles(grid));
        assertEquals(Arrays.asList(myLibrary, LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_ONE_BOOK).replaceFirst("%d", "1")),
                gridTexts(grid));
        assertEquals(View.VISIBLE, grid.getView().findViewById(R.id.gridbooks_button).getVisibility());
    }

    @Test
    public void aSearchFromTheHudShowsTheMatchingBooksAndOneWithoutMatchShowsNone() throws Exception {
        MainMenuActivity activity = launchHome();

        // the loupe opens the search field in place of the reader's HUD
        activity.findViewById(R.id.hud_fake).performClick();
        SearchView search = (SearchView) activity.findViewById(R.id.hud_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hud_user_tokens).getVisibility());
        // "otter" is a character of the river books
        search.setQuery("otter", true);
        assertTrue(StartHarness.waitFor(() -> grid() != null, 5_000));
        GridBooksFragment grid = grid();
        assertEquals(new HashSet<>(titlesOf("fr-river")), new HashSet<>(gridTitles(grid)));
        assertEquals(Arrays.asList(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_TITLE),
                LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_MORE_RESULTS).replaceFirst("%d", "2"), "otter"),
                gridTexts(grid));
        // the search field is closed again, the HUD back
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hud_user_tokens).getVisibility());
        // a found book opens in the slider
        RecyclerView list = (RecyclerView) grid.getView().findViewById(R.id.gridbooks_list);
        list.getChildAt(0).findViewById(R.id.book_thumbnail).performClick();
        StartHarness.settle(300);
        assertEquals(((HBookAdapter) list.getAdapter()).getSource().get(0).getBook().getId(), slider().getArguments().getString("selected_id"));
        NavigationManager.getInstance().back();
        StartHarness.settle(500);
        // the grid left with it: its cells no longer follow their books
        assertNull(grid());
        BookCell cell = ((HBookAdapter) list.getAdapter()).getSource().get(0);
        BookCell.STATE state = cell.getState();
        HashMap<String, Object> progress = new HashMap<>();
        progress.put("book_id", cell.getBook().getId());
        progress.put("progress", 0.5);
        ContentManager.dispatchNotification(4, progress);
        assertEquals(state, cell.getState());

        // a search that matches nothing: an empty grid that says so
        activity.findViewById(R.id.hud_fake).performClick();
        search.setQuery("dragon", true);
        assertTrue(StartHarness.waitFor(() -> grid() != null, 5_000));
        assertEquals(new ArrayList<String>(), gridTitles(grid()));
        assertEquals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_MORE_RESULTS).replaceFirst("%d", "0"),
                ((TextView) grid().getView().findViewById(R.id.gridbooks_search_result)).getText().toString());

        // the screen turns and the grid is left before its list is made again: nothing is made on the left grid
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        m_Controller.configurationChange(turned);
        NavigationManager.getInstance().back();
        for (int frame = 0; frame < 25; frame++) drawFrame(activity);
        assertNull(grid());
    }

    @Test
    public void theHomeScreenIsMadeAgainFromTheStateItSaved() throws Exception {
        launchHome();
        // the app in the background: its state written out, then its screen made again from it
        Bundle state = new Bundle();
        m_Controller.pause().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle saved = Bundle.CREATOR.createFromParcel(parcel);
        saved.setClassLoader(getClass().getClassLoader());
        parcel.recycle();
        m_Controller.stop().destroy();
        m_Controller = Robolectric.buildActivity(MainMenuActivity.class).setup(saved);
        // the characters carousel and its book row again
        assertTrue(StartHarness.waitFor(() -> StartHarness.homeModules(m_Controller.get()).size() == 7, 10_000));
        assertEquals(titlesOf("fr-luna"), StartHarness.homeModules(m_Controller.get()).get(2).items);
    }

    /** Launches the app on a fresh or kept data directory and waits for the home screen with all its modules. */
    private MainMenuActivity launchHome() throws Exception {
        m_Controller = StartHarness.launch();
        StartHarness.awaitInitialization();
        assertTrue(StartHarness.waitFor(() -> StartHarness.homeModules(m_Controller.get()).size() == 7, 10_000));
        StartHarness.settle(500);
        return m_Controller.get();
    }

    private MainScreenFragment home() {
        for (Fragment f : m_Controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MainScreenFragment) return (MainScreenFragment) f;
        }
        throw new AssertionError("no home screen");
    }

    private FragmentHorizontalList module(String i_Id) {
        for (Fragment f : home().getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentHorizontalList && i_Id.equals(((FragmentHorizontalList) f).getModuleId())) return (FragmentHorizontalList) f;
        }
        throw new AssertionError("no module " + i_Id);
    }

    private Fragment fragment(Class<?> i_Type) {
        for (Fragment f : m_Controller.get().getSupportFragmentManager().getFragments()) {
            if (i_Type.isInstance(f) && f.isAdded()) return f;
        }
        return null;
    }

    private DialogFragment dialog(Class<? extends DialogFragment> i_Type) {
        DialogFragment dialog = (DialogFragment) fragment(i_Type);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private UnlockSliderPagerPopup slider() {
        UnlockSliderPagerPopup slider = (UnlockSliderPagerPopup) dialog(UnlockSliderPagerPopup.class);
        assertNotNull("the unlock slider is open", slider);
        return slider;
    }

    private GridBooksFragment grid() {
        return (GridBooksFragment) fragment(GridBooksFragment.class);
    }

    private static List<String> gridTitles(GridBooksFragment i_Grid) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) i_Grid.getView().findViewById(R.id.gridbooks_list);
        for (BookCell cell : ((HBookAdapter) list.getAdapter()).getSource()) titles.add(cell.getBook().getTitle());
        return titles;
    }

    /** The title, the count and the searched words a grid shows. */
    private static List<String> gridTexts(GridBooksFragment i_Grid) {
        List<String> texts = texts(i_Grid.getView().findViewById(R.id.gridbooks_header));
        texts.addAll(texts(i_Grid.getView().findViewById(R.id.gridbooks_sub_header)));
        return texts;
    }

    /** Swipes the banner pager to the banner and taps it as a finger does (down and up in place). */
    private void tapBanner(ViewPager i_Pager, String i_BannerId) throws Exception {
        BannerPagerAdapter adapter = (BannerPagerAdapter) i_Pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemAtPosition(i).getBanner().getId().equals(i_BannerId)) i_Pager.setCurrentItem(i);
        }
        StartHarness.settle(300);
        long now = SystemClock.uptimeMillis();
        float x = i_Pager.getWidth() / 2f;
        float y = i_Pager.getHeight() / 2f;
        i_Pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        i_Pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        StartHarness.settle(500);
    }

    /** Types the birth year into the open age gate and confirms it. */
    private void passAgeGate(int i_Year) {
        AgeGateDialog gate = (AgeGateDialog) dialog(AgeGateDialog.class);
        assertNotNull("the age gate is open", gate);
        ((EditText) gate.getView().findViewById(R.id.modal_ag_edt)).setText(String.valueOf(i_Year));
        gate.getView().findViewById(R.id.modal_ag_btn).performClick();
    }

    /** One frame: the window drawn (scrolling views advance their animation), then the main looper on. */
    private static void drawFrame(MainMenuActivity i_Activity) throws InterruptedException {
        View root = i_Activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        StartHarness.settle(20);
    }

    private static int bottomOf(View i_View) {
        int[] at = new int[2];
        i_View.getLocationInWindow(at);
        return at[1] + i_View.getHeight();
    }

    /** The titles of a franchise's books in the stand-in's catalogue (English editions). */
    private List<String> titlesOf(String i_FranchiseId) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONArray books = m_Server.array("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (book.getString("franchiseId").equals(i_FranchiseId) && book.getString("languageIso").equals("en_US")) titles.add(book.getString("title"));
        }
        return titles;
    }

    /** The titles of a carousel's books in the stand-in's catalogue, in its order. */
    private List<String> titlesOfCarousel(String i_CarouselId) throws Exception {
        JSONArray carousels = m_Server.array("carousels");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < carousels.length(); i++) {
            if (!carousels.getJSONObject(i).getString("id").equals(i_CarouselId)) continue;
            JSONArray ids = carousels.getJSONObject(i).getJSONArray("bookIds");
            JSONArray books = m_Server.array("books");
            for (int b = 0; b < ids.length(); b++) {
                for (int k = 0; k < books.length(); k++) {
                    if (books.getJSONObject(k).getString("id").equals(ids.getString(b))) titles.add(books.getJSONObject(k).getString("title"));
                }
            }
        }
        return titles;
    }

    /** The non-empty texts of the visible TextViews under v, in tree order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
