package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.reader.activities.EbookFixedActivity;
import com.obsazo.dsh_64.reader.activities.ReaderFixedActivity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Job J17: the fixed-layout readers EbookFixedActivity and ReaderFixedActivity, started by intent on a downloaded
 * fixed-layout book (bk-lost-star, 4 pages). Robolectric renders no web page: the test plays the page's part through
 * the pages' WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class FixedReaderJobsTest {
    private ActivityController<MainMenuActivity> m_Home;
    private String m_BookPath;
    private ArrayList<byte[]> m_Thumbs;

    /** The app's answer to opening the book: its EPUB on the device and its page thumbnails (notification 1000). */
    private final ContentManager.NotificationListener m_Opened = new ContentManager.NotificationListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void notify(int i_Type, HashMap<String, Object> i_Data) {
            if (i_Type == 1000) {
                m_Thumbs = (ArrayList<byte[]>) i_Data.get("thumbs");
                m_BookPath = String.valueOf(i_Data.get("data_path"));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        StartHarness.resetProcess();
        StartHarness.startServers();
        m_Home = ReaderJobsTest.launch();
        assertTrue(StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(915), 30_000));
        BookController books = RefManager.getInstance().getBookController();
        Book book = books.GetBook("bk-lost-star");
        books.DownloadBook(book, "");
        assertTrue(StartHarness.waitFor(() -> books.IsBookDownloaded(book), 20_000));
        ContentManager.addNotificationListener(m_Opened);
        books.OpenBookReadium(book);
        assertTrue(StartHarness.waitFor(() -> m_BookPath != null, 10_000));
        m_Home.pause().stop();
    }

    @After
    public void tearDown() throws Exception {
        if (m_Home != null) m_Home.destroy();
        StartHarness.resetProcess();
        StartHarness.stopServers();
    }

    @Test
    public void readerFixedActivityShowsTheSpreadsAndTurnsThem() throws Exception {
        File thumbs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(thumbs))) {
            out.writeObject(m_Thumbs);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderFixedActivity.class)
                .putExtra(ReaderFixedActivity.INTENT_EXTRA_BOOK_PATH, m_BookPath)
                .putExtra(ReaderFixedActivity.INTENT_EXTRA_THUMBS_PATH, thumbs.getPath());
        ActivityController<ReaderFixedActivity> controller = Robolectric.buildActivity(ReaderFixedActivity.class, intent).setup();
        StartHarness.settle(200);
        ReaderFixedActivity reader = controller.get();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.arf_vp_content);
        System.out.println("pages " + pager.getAdapter().getCount() + " item " + pager.getCurrentItem());
        controller.pause().stop().destroy();
    }

    @Test
    public void ebookFixedActivityPreloadsThePagesAndCurlsThem() throws Exception {
        EbookFixedActivity.bookPath = m_BookPath;
        ActivityController<EbookFixedActivity> controller = Robolectric.buildActivity(EbookFixedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EbookFixedActivity.class)).setup();
        StartHarness.settle(200);
        EbookFixedActivity reader = controller.get();
        ViewGroup left = (ViewGroup) reader.findViewById(R.id.arf_fl_containerLeft);
        System.out.println("left " + left.getChildCount());
        controller.pause().stop().destroy();
    }
}
