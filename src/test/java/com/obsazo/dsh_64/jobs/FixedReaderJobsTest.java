package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.reader.activities.EbookFixedActivity;
import com.obsazo.dsh_64.reader.activities.ReaderFixedActivity;
import com.obsazo.dsh_64.reader.adapters.EbookPageAdapter;
import com.obsazo.dsh_64.reader.views.EbookPageWebView;
import com.obsazo.dsh_64.reader.views.EventCaptureView;
import com.evtetec.Book;
import com.evtetec.BookController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.HashMap;

import stubs.backend.BackendServer;

/**
 * The fixed-layout readers EbookFixedActivity and ReaderFixedActivity, started by intent on a downloaded
 * fixed-layout book (bk-lost-star, 4 pages), and ReaderFixedActivity reading aloud each read-along book and sample of
 * the catalogue. Robolectric renders no web page: the test plays the page's part through the pages' WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class FixedReaderJobsTest {
    /**
     * The home activity is kept stopped in the background for the whole test, then destroyed in
     * tearDown.
     */
    private ActivityController<MainMenuActivity> m_Home;
    /**
     * Both are filled by m_Opened. open() clears the path first, so that its wait sees only the
     * new answer.
     */
    private String m_BookPath;
    private ArrayList<byte[]> m_Thumbs;

    /** The colours bk-lost-star's style.css gives its pages 1 to 4. */
    private static final int[] PAGE_COLOURS = {0xFFF9D976, 0xFF9FD3F5, 0xFFB8E6A8, 0xFFF5B3C8};

    /** The app's answer to opening a book (notification 1000) or a sample (10): its EPUB on the device and its page thumbnails. */
    private final ContentManager.NotificationListener m_Opened = new ContentManager.NotificationListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void notify(int i_Type, HashMap<String, Object> i_Data) {
            // Answers of these types without "data_path" are ignored.
            if ((i_Type == 1000 || i_Type == 10) && i_Data.containsKey("data_path")) {
                m_Thumbs = (ArrayList<byte[]>) i_Data.get("thumbs");
                m_BookPath = String.valueOf(i_Data.get("data_path"));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Servers, then launch, then initialization, because open() below needs the app's book
        // controller loaded.
        StartHarness.resetProcess();
        StartHarness.startServers();
        m_Home = StartHarness.launch();
        StartHarness.awaitInitialization();
        // the home screen in the background: the answer comes to the test alone
        m_Home.pause().stop();
        ContentManager.addNotificationListener(m_Opened);
        // the books' read-along audio (the readers hand the player an open file): half a second
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Every test starts on bk-lost-star's full book, opened.
        open(RefManager.getInstance().getBookController().GetBook("bk-lost-star"), false);
    }

    @After
    public void tearDown() throws Exception {
        if (m_Home != null) m_Home.destroy();
        StartHarness.resetProcess();
        StartHarness.stopServers();
    }

    @Test
    public void readerFixedActivityShowsTheSpreadsAndTurnsThem() throws Exception {
        ActivityController<ReaderFixedActivity> controller = startReaderFixed();
        ReaderFixedActivity reader = controller.get();

        // 4 pages in 3 spreads: the first page alone on the right, pages 2 and 3, the last page alone
        ViewPager pager = (ViewPager) reader.findViewById(R.id.arf_vp_content);
        // 4 pages give 3 spreads: (1), (2, 3), (4).
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(1), spread(reader, pager));
        reader.findViewById(R.id.arf_b_next).performClick();
        StartHarness.settle(500);
        assertEquals(Arrays.asList(2, 3), spread(reader, pager));

        // the thumbnails: the last one opens the last spread and the navigation goes
        reader.findViewById(R.id.arf_b_menu).performClick();
        StartHarness.settle(500);
        View navigation = reader.getSupportFragmentManager().findFragmentById(R.id.arf_pnf_navigation).getView();
        assertEquals(View.VISIBLE, navigation.getVisibility());
        LinearLayout thumbnails = (LinearLayout) navigation.findViewById(R.id.fpn_ll_thumbs);
        // One thumbnail per page; child 3 is page 4.
        assertEquals(4, thumbnails.getChildCount());
        thumbnails.getChildAt(3).performClick();
        StartHarness.settle(500);
        assertEquals(Arrays.asList(4), spread(reader, pager));
        assertEquals(View.GONE, navigation.getVisibility());

        // back, then home
        reader.findViewById(R.id.arf_b_previous).performClick();
        StartHarness.settle(500);
        assertEquals(Arrays.asList(2, 3), spread(reader, pager));
        reader.findViewById(R.id.arf_b_home).performClick();
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void readerFixedActivityReadsAloudEachReadAlongBookAndSampleOfTheCatalogue() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is recorded. The list is cleared just before the tap, so exactly
        // one playing player means the tap started the read-aloud.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (Book book : RefManager.getInstance().getBookController().GetBooks()) {
            if (!book.getAudioAvailable()) continue;
            for (boolean sample : new boolean[] {false, true}) {
                open(book, sample);
                ActivityController<ReaderFixedActivity> controller = startReaderFixed();
                ReaderFixedActivity reader = controller.get();
                // page 2's thumbnail tapped, the voice on: its media overlay is read aloud
                reader.findViewById(R.id.arf_b_menu).performClick();
                players.clear();
                ((LinearLayout) reader.findViewById(R.id.fpn_ll_thumbs)).getChildAt(1).performClick();
                assertTrue(book.getId() + (sample ? " sample" : ""), players.size() == 1 && players.get(0).isPlaying());
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ebookFixedActivityPreloadsThePagesAndCurlsThem() throws Exception {
        ActivityController<EbookFixedActivity> controller = startEbookFixed();
        EbookFixedActivity reader = controller.get();
        ViewGroup left = (ViewGroup) reader.findViewById(R.id.arf_fl_containerLeft);
        ViewGroup right = (ViewGroup) reader.findViewById(R.id.arf_fl_containerRight);

        // the book opens on its first page alone, on the right, with the curl view over the pages
        assertEquals(null, reader.findViewById(R.id.arf_pb_loadingPages));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.arf_cv_curlView).getVisibility());
        assertEquals(Arrays.asList(1), shown(left, right));
        assertEquals("Luna and the Lost Star", ((TextView) reader.findViewById(R.id.reader_menu_tv_bookTitle)).getText().toString());
        // drawn (target/fixed-reader/ebook-fixed.png): the reader's background, the first page with nothing over it
        File screen = StartHarness.screenshot(reader, new File("target/fixed-reader/ebook-fixed.png"));
        Bitmap shot = BitmapFactory.decodeStream(new FileInputStream(screen));
        // x = 1 at mid-height is the reader's background at the left edge, with the left frame
        // empty on the first spread.
        assertEquals(0xFFF5E9D3, shot.getPixel(1, shot.getHeight() / 2));
        assertEquals(PAGE_COLOURS[0], colourAt(shot, right));

        // a swipe to the left turns a sheet: pages 2 and 3, then the last page alone on the left
        View touch = eventCapture(reader);
        swipe(touch, 1000, 200);
        assertEquals(Arrays.asList(2, 3), shown(left, right));
        swipe(touch, 1000, 200);
        assertEquals(Arrays.asList(4), shown(left, right));
        // no further; a swipe to the right turns back
        swipe(touch, 1000, 200);
        // A leftward swipe on the last spread leaves it there.
        assertEquals(Arrays.asList(4), shown(left, right));
        swipe(touch, 200, 1000);
        assertEquals(Arrays.asList(2, 3), shown(left, right));
        controller.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ebookFixedActivityButtonsMenuAndPageControlsReachItsHandlers() throws Exception {
        ActivityController<EbookFixedActivity> controller = startEbookFixed();
        EbookFixedActivity reader = controller.get();
        ViewGroup left = (ViewGroup) reader.findViewById(R.id.arf_fl_containerLeft);
        ViewGroup right = (ViewGroup) reader.findViewById(R.id.arf_fl_containerRight);
        View menu = reader.findViewById(R.id.reader_menu_mainLayout);
        swipe(eventCapture(reader), 1000, 200);
        assertEquals(Arrays.asList(2, 3), shown(left, right));

        tap(reader.findViewById(R.id.arf_b_previous));
        assertEquals(Arrays.asList(1), shown(left, right));
        // the first spread's controls, beside page 1
        tap(reader.findViewById(R.id.control_left_b_readToMe));
        assertEquals(Arrays.asList(2, 3), shown(left, right));
        assertEquals(0, (int) ReflectionHelpers.getField(reader, "voiceMode"));

        tap(reader.findViewById(R.id.arf_b_menu));
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(reader.findViewById(R.id.reader_menu_b_close));
        assertEquals(View.INVISIBLE, menu.getVisibility());
        tap(reader.findViewById(R.id.arf_b_menu));
        tap(reader.findViewById(R.id.reader_menu_b_playback));
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertTrue((boolean) ReflectionHelpers.getField(reader, "isVoiceUserPaused"));

        tap(reader.findViewById(R.id.arf_b_next));
        assertEquals(Arrays.asList(4), shown(left, right));
        // the last spread's controls, beside page 4
        tap(reader.findViewById(R.id.control_right_b_readagain));
        assertEquals(Arrays.asList(1), shown(left, right));
        tap(reader.findViewById(R.id.arf_b_home));
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
    }

    // ----

    /** EbookFixedActivity on the opened EPUB, each page loaded in turn behind the loading bar and drawn into its preview. */
    private ActivityController<EbookFixedActivity> startEbookFixed() throws Exception {
        // The activity takes the book from this static field; the intent carries no extras.
        EbookFixedActivity.bookPath = m_BookPath;
        ActivityController<EbookFixedActivity> controller = Robolectric.buildActivity(EbookFixedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EbookFixedActivity.class)).setup();
        StartHarness.settle(200);
        ViewGroup left = (ViewGroup) controller.get().findViewById(R.id.arf_fl_containerLeft);
        // Pages are preloaded one at a time into child 0 of the left frame, and each one loaded()
        // lets the next replace it. The page numbers check the order 1 to 4.
        for (int i = 1; i <= 4; i++) {
            EbookPageWebView page = (EbookPageWebView) left.getChildAt(0);
            assertEquals(i, pageNumber(page));
            loaded(page);
        }
        return controller;
    }

    /** The book (downloaded, then opened: notification 1000) or its sample (downloaded: notification 10) on the device. */
    private void open(Book i_Book, boolean i_Sample) throws InterruptedException {
        // A sample answers once downloaded. The full book has to be downloaded before
        // OpenBookReadium, which is what answers.
        BookController books = RefManager.getInstance().getBookController();
        m_BookPath = null;
        if (i_Sample) {
            books.DownloadBookSampleReadium(i_Book, BackendServer.cdnUrl() + "books/" + i_Book.getId() + "/package/sample.bkp");
        } else {
            books.DownloadBook(i_Book, "");
            assertTrue(StartHarness.waitFor(() -> books.IsBookDownloaded(i_Book), 20_000));
            books.OpenBookReadium(i_Book);
        }
        assertTrue(StartHarness.waitFor(() -> m_BookPath != null, 20_000));
    }

    /** ReaderFixedActivity started by intent on the opened EPUB and its thumbnails (written to a file). */
    private ActivityController<ReaderFixedActivity> startReaderFixed() throws Exception {
        // The thumbnails are serialized to a file in the cache, since the intent carries only that
        // file's path.
        File thumbs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(thumbs))) {
            out.writeObject(m_Thumbs);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderFixedActivity.class)
                .putExtra(ReaderFixedActivity.INTENT_EXTRA_BOOK_PATH, m_BookPath)
                .putExtra(ReaderFixedActivity.INTENT_EXTRA_THUMBS_PATH, thumbs.getPath());
        ActivityController<ReaderFixedActivity> controller = Robolectric.buildActivity(ReaderFixedActivity.class, intent).setup();
        StartHarness.settle(200);
        return controller;
    }

    /** The page numbers (from their titles) the pager's current spread shows, left to right. */
    private static List<Integer> spread(ReaderFixedActivity i_Reader, ViewPager i_Pager) {
        // The current item's fragment gives its pages in view-tree order, which is left to right.
        EbookPageAdapter adapter = (EbookPageAdapter) i_Pager.getAdapter();
        List<Integer> pages = new ArrayList<>();
        collectPages(((Fragment) adapter.getFragmentAtIndex(i_Pager.getCurrentItem())).getView(), pages);
        return pages;
    }

    private static void collectPages(View i_View, List<Integer> o_Pages) {
        // WebView is tested before ViewGroup because a WebView is a ViewGroup too.
        if (i_View instanceof WebView) {
            o_Pages.add(pageNumber((WebView) i_View));
        } else if (i_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) i_View).getChildCount(); i++) collectPages(((ViewGroup) i_View).getChildAt(i), o_Pages);
        }
    }

    /** The page numbers the two page frames show, left then right. */
    private static List<Integer> shown(ViewGroup i_Left, ViewGroup i_Right) {
        List<Integer> pages = new ArrayList<>();
        collectPages(i_Left, pages);
        collectPages(i_Right, pages);
        return pages;
    }

    /** The book's pages are titled "Luna and the Lost Star - n". */
    private static int pageNumber(WebView i_Page) {
        // The greedy "[^<]*" backtracks to the last " - " before the digits, so "Luna and the Lost
        // Star - 3" gives 3. The assertion fails if a page has no such title.
        String html = shadowOf(i_Page).getLastLoadDataWithBaseURL().data;
        Matcher title = Pattern.compile("<title>[^<]* - (\\d+)</title>").matcher(html);
        assertTrue(title.find());
        return Integer.parseInt(title.group(1));
    }

    /**
     * The web engine's part for a page being preloaded: it has loaded (its client hears of it), takes the size its
     * layout asks (the engine sets its view's frame, Robolectric's sets none) and paints itself, in its page's colour
     * (no frame of the window reaches it here).
     */
    private static void loaded(EbookPageWebView i_Page) throws InterruptedException {
        // Tells the client that the page at URL_PREFIX has finished loading.
        shadowOf(i_Page).getWebViewClient().onPageFinished(i_Page, EbookPageWebView.URL_PREFIX);
        // mLeft and mTop stay 0, so the view's width and height become its layout params.
        ReflectionHelpers.setField(i_Page, "mRight", i_Page.getLayoutParams().width);
        ReflectionHelpers.setField(i_Page, "mBottom", i_Page.getLayoutParams().height);
        i_Page.setBackground(new ColorDrawable(PAGE_COLOURS[pageNumber(i_Page) - 1]));
        // The drawing itself is thrown away on a 1 x 1 bitmap.
        i_Page.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // Lets the next page take this one's place.
        StartHarness.settle(50);
    }

    /** The screenshot's colour at the centre of the view. */
    private static int colourAt(Bitmap i_Shot, View i_View) {
        int[] at = new int[2];
        i_View.getLocationInWindow(at);
        // Window coordinates, so the screenshot has to cover the whole window.
        return i_Shot.getPixel(at[0] + i_View.getWidth() / 2, at[1] + i_View.getHeight() / 2);
    }

    private static View eventCapture(EbookFixedActivity i_Reader) {
        ViewGroup main = (ViewGroup) i_Reader.findViewById(R.id.arf_rl_mainLayout);
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof EventCaptureView) return main.getChildAt(i);
        }
        throw new AssertionError("no event capture view");
    }

    /** A finger's tap at the middle of the view, dispatched from the window's root. */
    private static void tap(View i_View) throws InterruptedException {
        // DOWN and UP at one point, 50 ms apart, from the root down, so the touch goes through
        // whatever lies over the view.
        int[] at = new int[2];
        i_View.getLocationInWindow(at);
        float x = at[0] + i_View.getWidth() / 2f;
        float y = at[1] + i_View.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        i_View.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        i_View.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        StartHarness.settle(500);
    }

    private static void swipe(View i_View, float i_FromX, float i_ToX) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // A swipe at y = 300, with three events over 100 ms, dispatched to the event capture view
        // directly.
        i_View.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, i_FromX, 300, 0));
        i_View.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (i_FromX + i_ToX) / 2, 300, 0));
        i_View.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, i_ToX, 300, 0));
        StartHarness.settle(100);
    }
}
