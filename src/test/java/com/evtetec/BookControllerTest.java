/*
 * Exercises the book controller and a download queue against a local backend server whose
 * catalogue comes from the shared DATA fixture. setUp registers u1 with profile p1 and two
 * purchased books, creates the app with a native access object whose IsWifi reads the wifi field,
 * and installs recorders on both listeners. It then syncs the catalogue and the user's books
 * before any test runs. Every callback is stored in events as its name followed by its arguments,
 * so tests read arguments by index, such as the error at 1, after await has pumped Update until
 * the entry appears.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.Package;
import org.readium.sdk.android.SpineItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** BookController and DownloadQueue against the backend stand-in and its catalogue; callbacks come through Update(). */
public class BookControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private BookControllerImpl books;
    private DownloadQueue queue;
    private final ThreadPoolRunLoop loop = ThreadPoolRunLoop.createThreadPool();
    /**
     * Each entry is the callback name followed by its arguments, as add builds them; await and
     * count read it.
     */
    private final List<Object[]> events = new ArrayList<>();
    /**
     * True unless a test sets it; offWifiTheDataPlanIsConfirmedFirst sets it to false before
     * toggling.
     */
    private boolean wifi = true;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(BackendServer.DATA);
        // Plain JSON records: user u1 and its profile p1 with 1 credit and 0 stars; u1's library
        // holds bk-lost-star and bk-raft as purchased, and bk-big-dam is left out for the
        // not-owned case.
        server.object("users").put("u1", new JSONObject().put("userId", "u1"));
        server.object("profiles").put("u1", new JSONArray().put(new JSONObject().put("profileId", "p1").put("userId", "u1")
                .put("hoh", true).put("credits", 1).put("stars", 0)));
        server.object("library").put("u1", new JSONArray().put(new JSONObject().put("bookId", "bk-lost-star").put("purchased", true))
                .put(new JSONObject().put("bookId", "bk-raft").put("purchased", true)));
        AppController app = AppController.createAppController(new ApplicationConfig(BackendServer.restUrl(), "channel", "promotion",
                "application/json", "DSC/Android/2.2.1", "en_US", BackendServer.cdnUrl(), tmp.newFolder("files").getPath()), new NativeAccess() {
            @Override public User GetKeychainUser() { return null; }
            @Override public boolean CanRetrieveAccountFromCloud() { return false; }
            @Override public User RetrieveCurrentUserFromCloud() { return null; }
            @Override public String GetFuseParameter(String datoParam) { return ""; }
            @Override public void StartFuseSession() { }
            @Override public boolean IsWifi() { return wifi; }
            @Override public void LogDisneyLoginCompleted(boolean success) { }
            @Override public String GetIDFV() { return ""; }
        });
        // Core's stored user is u1, so the syncs below are made for it.
        Core.store().put("user", Json.obj("userId", "u1"));
        books = AppControllerImpl.sInstance.mBook;
        books.AddBookControllerListener(new Recorder());
        // A queue from createDownloadQueue with its own listener, so queue callbacks land in the
        // same events list.
        queue = DownloadQueue.createDownloadQueue();
        queue.SetDownloadQueueListener(new QueueRecorder());
        // The catalogue sync must report a null error before the user-book sync; the user-book
        // sync is awaited, but its error is not checked.
        books.SyncBookWithServer();
        assertNull(await("OnSyncBookWithServer")[1]);
        books.SyncUserBookWithServer();
        await("OnSyncUserBookWithServer");
    }

    @After
    public void tearDown() {
        server.stop();
        Core.reset();
    }

    @Test
    public void aDownloadReportsProgressAndOpensAsAnEpubWithItsThumbnails() throws Exception {
        Book book = books.GetBook("bk-lost-star");
        // Queuing is visible at once; await takes whichever of progress or complete was recorded
        // first.
        queue.ToggleDownloadForBook(book, false);
        assertTrue(queue.IsBookInDownloadQueue(book));
        double last = 0;
        Object[] event;
        // Reads progress events until the complete event arrives; each progress value must not
        // fall below the one before, and the last must be exactly 1.0.
        while ((event = await("OnBookQueueDownloadProgress", "OnBookQueueDownloadComplete"))[0].equals("OnBookQueueDownloadProgress")) {
            assertTrue((double) event[2] >= last);
            last = (double) event[2];
        }
        assertEquals(1.0, last, 0);
        assertNull(event[1]);
        // Encryption completes after the download; after it the book is downloaded, out of the
        // queue, and no longer a first-time download.
        assertEquals("OnBookEncryptionCompleted", await("OnBookEncryptionCompleted")[0]);
        assertTrue(books.IsBookDownloaded(book));
        assertFalse(queue.IsBookInDownloadQueue(book));
        assertFalse(books.IsFirstTimeDownload("bk-lost-star"));

        // Opening gives the EPUB path at index 3 and four thumbnails at index 4, and the first
        // byte of the first thumbnail must be 0x89.
        books.OpenBookReadium(book);
        event = await("OnOpenBookReadium");
        assertNull(event[1]);
        @SuppressWarnings("unchecked") List<byte[]> thumbs = (List<byte[]>) event[4];
        assertEquals(4, thumbs.size());
        assertEquals((byte) 0x89, thumbs.get(0)[0]);
        List<String> errors = new ArrayList<>();
        // The handler collects every SDK error message while the book is parsed, and the list must
        // stay empty.
        EPub3.setSdkErrorHandler((message, severe) -> errors.add(message));
        Container container = EPub3.openBook((String) event[3]);
        Package pkg = container.getDefaultPackage();
        assertEquals(errors.toString(), 0, errors.size());
        List<String> idrefs = new ArrayList<>();
        // Every spine item must be fixed-layout; the spine must read pg1 to pg4, and the media
        // overlay must have four SMIL models.
        for (SpineItem item : pkg.getSpineItems()) {
            assertTrue(item.isFixedLayout(pkg));
            idrefs.add(item.getIdRef());
        }
        assertEquals("[pg1, pg2, pg3, pg4]", idrefs.toString());
        assertEquals(4, pkg.toJSON().getJSONObject("media_overlay").getJSONArray("smil_models").length());

        // Clearing the Readium cache leaves the opened EPUB file in place.
        books.DeleteReadiumBookCache();
        assertTrue(new File((String) event[3]).isFile());
    }

    @Test
    public void toggleCancelsAQueuedDownloadDeleteRemovesTheFilesAndABookNotOwnedFails() throws Exception {
        Book star = books.GetBook("bk-lost-star");
        Book raft = books.GetBook("bk-raft");
        // Right after being queued behind star, raft's state is DOWNLOADSTARTED; toggling it again
        // cancels it.
        queue.ToggleDownloadForBook(star, false);
        queue.ToggleDownloadForBook(raft, false);
        assertEquals(DownloadQueueState.DOWNLOADSTARTED, queue.GetDownloadStateFor(raft));
        queue.ToggleDownloadForBook(raft, false);
        // Cancelling yields cancel-requested, then canceled; raft is out of the queue and gets a
        // complete event with a null error, yet it is not downloaded.
        assertEquals("bk-raft", ((Book) await("OnBookQueueDownloadCancelRequested")[1]).getId());
        assertEquals("bk-raft", ((Book) await("OnBookQueueDownloadCanceled")[1]).getId());
        assertFalse(queue.IsBookInDownloadQueue(raft));
        assertNull(await("OnBookQueueDownloadComplete")[1]);
        assertFalse(books.IsBookDownloaded(raft));

        // Deleting removes the files under books/bk-lost-star, but the book stays owned.
        books.DeleteBook(star);
        assertFalse(books.IsBookDownloaded(star));
        assertFalse(Core.file("books/bk-lost-star").exists());
        assertTrue(books.IsBookOwned(star));

        // bk-big-dam is not in u1's library, and its download ends with a FORBIDDEN error from the
        // server and no downloaded book.
        Book dam = books.GetBook("bk-big-dam");
        queue.ToggleDownloadForBook(dam, false);
        Error error = (Error) await("OnBookQueueDownloadComplete")[1];
        assertEquals(ErrorCode.FORBIDDEN, error.getErrorCode());
        assertFalse(books.IsBookDownloaded(dam));
    }

    @Test
    public void offWifiTheDataPlanIsConfirmedFirst() throws Exception {
        // With wifi off, the first toggle only asks for data-plan confirmation and does not queue;
        // toggling with true queues the book, and it completes with no error.
        wifi = false;
        Book book = books.GetBook("bk-raft");
        queue.ToggleDownloadForBook(book, false);
        assertEquals("bk-raft", ((Book) await("OnBookDownloadDataPlanConfirmation")[1]).getId());
        assertFalse(queue.IsBookInDownloadQueue(book));
        queue.ToggleDownloadForBook(book, true);
        assertTrue(queue.IsBookInDownloadQueue(book));
        assertNull(await("OnBookQueueDownloadComplete")[1]);
    }

    @Test
    public void aSampleComesAsAnEpubPathAndThumbnails() throws Exception {
        Book book = books.GetBook("bk-raft");
        // ReadBookSample gives a URL at index 3, which is passed to DownloadBookSampleReadium; the
        // result is a path ending in book.epub with one thumbnail, and the full book is still not
        // downloaded.
        books.ReadBookSample(book);
        Object[] event = await("OnReadBookSample");
        assertNull(event[1]);
        books.DownloadBookSampleReadium(book, (String) event[3]);
        event = await("OnBookSampleDownloadCompletedReadium");
        assertNull(event[1]);
        assertTrue(((String) event[3]).endsWith("book.epub"));
        assertEquals(1, ((List<?>) event[4]).size());
        assertFalse(books.IsBookDownloaded(book));
    }

    @Test
    public void searchFindsBooksByTitleThenByFranchise() throws Exception {
        // Matching ignores case: "lost STAR" finds bk-lost-star and then bk-etoile, "beaver" finds
        // bk-raft and then bk-big-dam, and GetLocalizedBooks for bk-lost-star returns the same
        // pair as the first search.
        books.SearchBook("lost STAR");
        Object[] event = await("OnSearchBook");
        assertEquals("[bk-lost-star, bk-etoile]", ids(event[2]));
        books.SearchBook("beaver");
        assertEquals("[bk-raft, bk-big-dam]", ids(await("OnSearchBook")[2]));
        assertEquals("[bk-lost-star, bk-etoile]", ids(books.GetLocalizedBooks(books.GetBook("bk-lost-star"))));
    }

    @Test
    public void artComesFromTheCdnAndFranchiseDataWaitsForItsIcon() throws Exception {
        BookFranchise luna = books.GetBookFranchise("fr-luna");
        // Franchise data is null until it has been fetched.
        assertNull(books.GetBookFranchiseData(luna));
        books.GetBookFranchiseDataAsync(luna);
        // Each of the two requests ends in OnGetBookFranchiseData: one is awaited here, and the
        // other is still in events at the end, where count expects exactly one.
        books.GetBookFranchiseDataAsync(luna);
        BookFranchiseData data = (BookFranchiseData) await("OnGetBookFranchiseData")[2];
        assertNotNull(data.getIcon());
        assertNotNull(data.getCharacterBackground());
        Book book = books.GetBook("bk-raft");
        // The cover is requested with lowRes true; index 3 of the event echoes true, and
        // afterwards only the low-resolution cover can be read.
        books.DownloadBookCover(book, "https://covers.example/books/bk-raft/assets/thumbnail-xhdpi.jpg", true);
        Object[] event = await("OnBookCoverDownloadCompleted");
        assertNull(event[1]);
        assertEquals(true, event[3]);
        assertNotNull(books.GetBookCover(book, true));
        assertNull(books.GetBookCover(book, false));
        // After the carousel sync, module-featured holds bk-lost-star and bk-raft and is a feature
        // carousel; its background download hands over bytes at index 3.
        books.SyncBookCarouselsWithServer();
        assertNull(await("OnSyncBookCarouselsWithServer")[1]);
        BookCarousel featured = books.GetBookCarousel("module-featured");
        assertEquals("[bk-lost-star, bk-raft]", ids(featured.getBooks()));
        assertTrue(featured.getFeature());
        books.DownloadBookCarouselBackground(featured, "https://static.example/carousels/module-featured/background/background_xhdpi.png");
        assertNotNull(await("OnBookCarouselBackgroundDownloadCompleted")[3]);
        assertEquals(1, count("OnGetBookFranchiseData"));
    }

    @Test
    public void aPurchaseWithTooFewTokensGivesTheServersMessage() throws Exception {
        selectProfile();
        Book dam = books.GetBook("bk-raft");
        // Emptying u1's library on the server means the purchase has to pay in tokens, and with
        // p1's 1 credit the server's message comes back as an APPLICATION error description.
        server.object("library").put("u1", new JSONArray());
        books.PurchaseBook(dam);
        Error error = (Error) await("OnPurchaseBook")[1];
        assertEquals(ErrorType.APPLICATION, error.getErrorType());
        assertEquals("You do not have enough tokens to unlock this book.", error.getErrorDescription());

        // With 5 credits the purchase succeeds and the profile is left with 2, so the book cost 3.
        server.object("profiles").getJSONArray("u1").getJSONObject(0).put("credits", 5);
        books.PurchaseBook(dam);
        assertNull(await("OnPurchaseBook")[1]);
        assertTrue(books.IsBookPurchased(dam));
        assertEquals(2, AppControllerImpl.sInstance.mUser.GetCurrentUserProfile().getCredits());
    }

    @Test
    public void completingABookAddsStarsAtOnceAndOnTheServer() throws Exception {
        selectProfile();
        // Stars rise locally from 0 to 3 at once; Core.tick then sends the change, after which the
        // server's profile has 3 stars and p1's first book profile is completed.
        books.SetBookCompleted("bk-raft");
        assertEquals(3, AppControllerImpl.sInstance.mUser.GetCurrentUserProfile().getStars());
        assertTrue(books.GetBookProfile("bk-raft").getCompleted());
        Core.tick();
        assertEquals(3, server.object("profiles").getJSONArray("u1").getJSONObject(0).getInt("stars"));
        assertTrue(server.object("bookprofiles").getJSONArray("p1").getJSONObject(0).getBoolean("completed"));
    }

    /** The server's profiles reach the core and p1 becomes the current profile, as the app does it. */
    private void selectProfile() throws Exception {
        UserController users = AppControllerImpl.sInstance.mUser;
        // Polls Update up to 500 times, with 20 ms sleeps, until p1 is known locally; selecting
        // earlier would find no such profile.
        users.SyncUserProfilesFromServer();
        for (int i = 0; i < 500 && users.GetUserProfile("p1") == null; i++) {
            loop.Update();
            Thread.sleep(20);
        }
        users.SelectUserProfile("p1");
        assertEquals("p1", users.GetCurrentUserProfile().getProfileId());
    }

    /**
     * Casts every element to Book, so a list of any other type throws ClassCastException.
     */
    private static String ids(Object books) {
        List<String> ids = new ArrayList<>();
        for (Object book : (List<?>) books) ids.add(((Book) book).getId());
        return ids.toString();
    }

    /** Runs Update() until one of the named callbacks came; returns it and forgets it (the ones before it stay). */
    private Object[] await(String... names) throws InterruptedException {
        // At most 500 rounds of about 20 ms each; the earliest recorded event that matches any of
        // the names wins, not the first name in the list.
        for (int i = 0; i < 500; i++) {
            loop.Update();
            for (Object[] event : events) {
                for (String name : names) {
                    if (event[0].equals(name)) {
                        events.remove(event);
                        return event;
                    }
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below is never reached.
        fail("no " + String.join("/", names));
        return null;
    }

    /**
     * Counts only the entries still in events; those already taken by await are not counted.
     */
    private int count(String name) {
        int n = 0;
        for (Object[] event : events) if (event[0].equals(name)) n++;
        return n;
    }

    private void add(Object... event) {
        events.add(event);
    }

    /**
     * Each override records the name and then the arguments in the order the listener passes them,
     * which sets the indexes the tests read, such as progress at 2.
     */
    private final class QueueRecorder extends DownloadQueueListener {
        @Override public void OnBookQueueDownloadCanceled(Book book) { add("OnBookQueueDownloadCanceled", book); }
        @Override public void OnBookQueueDownloadCancelRequested(Book book) { add("OnBookQueueDownloadCancelRequested", book); }
        @Override public void OnBookQueueDownloadComplete(Error error, Book book) { add("OnBookQueueDownloadComplete", error, book); }
        @Override public void OnBookDownloadDataPlanConfirmation(Book book) { add("OnBookDownloadDataPlanConfirmation", book); }
        @Override public void OnBookQueueDownloadProgress(Book book, double progress) { add("OnBookQueueDownloadProgress", book, progress); }
    }

    /**
     * Progress callbacks are left empty so they do not fill events; several others record only
     * part of their arguments.
     */
    private final class Recorder extends BookControllerListener {
        @Override public void OnGetWidgetCarouselFromServer(Error error, BookCarousel widgetCarousel) { add("OnGetWidgetCarouselFromServer", error); }
        @Override public void OnGetBookCarouselFromServer(Error error, BookCarousel bookCarousel) { add("OnGetBookCarouselFromServer", error); }
        @Override public void OnSetBookOpened(Error error, String bookId) { add("OnSetBookOpened", error, bookId); }
        @Override public void OnSetBookProgression(Error error, String bookId) { add("OnSetBookProgression", error, bookId); }
        @Override public void OnSetBookCompleted(Error error, String bookId) { add("OnSetBookCompleted", error, bookId); }
        @Override public void OnGetBookCover(Book book, byte[] data, boolean lowRes) { add("OnGetBookCover", book, data, lowRes); }
        @Override public void OnGetBookFranchiseIcon(BookFranchise f, byte[] data) { add("OnGetBookFranchiseIcon", f, data); }
        @Override public void OnGetBookFranchiseData(BookFranchise f, BookFranchiseData data) { add("OnGetBookFranchiseData", f, data); }
        @Override public void OnOpenBook(Book book, byte[] epub, ArrayList<byte[]> thumbs) { add("OnOpenBook", book); }
        @Override public void OnPurchaseBook(Error error, Book book) { add("OnPurchaseBook", error, book); }
        @Override public void OnGetBooksYouMightLike(Error error, ArrayList<Book> books) { add("OnGetBooksYouMightLike", error, books); }
        @Override public void OnSearchBook(String query, ArrayList<Book> books) { add("OnSearchBook", query, books); }
        @Override public void OnBookDownloadCompleted(Error error, Book book) { add("OnBookDownloadCompleted", error, book); }
        @Override public void OnBookCoverDownloadCompleted(Error error, Book book, boolean lowRes) { add("OnBookCoverDownloadCompleted", error, book, lowRes); }
        @Override public void OnBookFranchiseDataDownloadCompleted(Error error, BookFranchise f, BookFranchiseData data) { add("OnBookFranchiseDataDownloadCompleted", error, f, data); }
        @Override public void OnBookCarouselBackgroundDownloadCompleted(Error error, BookCarousel c, byte[] data) { add("OnBookCarouselBackgroundDownloadCompleted", error, c, data); }
        @Override public void OnBookDownloadProgress(Book book, double progress) { }
        @Override public void OnBookCoverDownloadProgress(Book book, double progress, boolean lowRes) { }
        @Override public void OnBookFranchiseDataDownloadProgress(BookFranchise f, double progress) { }
        @Override public void OnBookCarouselBackgroundDownloadProgress(BookCarousel c, double progress) { }
        @Override public void OnBookDownloadCancelled(Book book) { add("OnBookDownloadCancelled", book); }
        @Override public void OnBookCoverDownloadCancelled(Book book, boolean lowRes) { add("OnBookCoverDownloadCancelled", book, lowRes); }
        @Override public void OnBookFranchiseDataDownloadCancelled(BookFranchise f) { add("OnBookFranchiseDataDownloadCancelled", f); }
        @Override public void OnBookCarouselBackgroundDownloadCancelled(BookCarousel c) { add("OnBookCarouselBackgroundDownloadCancelled", c); }
        @Override public void OnBookSampleDownloadCompleted(Error error, Book book, byte[] epub, ArrayList<byte[]> thumbs) { add("OnBookSampleDownloadCompleted", error, book); }
        @Override public void OnBookSampleDownloadCompletedReadium(Error error, Book book, String path, ArrayList<byte[]> thumbs) { add("OnBookSampleDownloadCompletedReadium", error, book, path, thumbs); }
        @Override public void OnBookSampleDownloadProgress(Book book, double progress) { }
        @Override public void OnBookSampleDownloadCancelled(Book book) { add("OnBookSampleDownloadCancelled", book); }
        @Override public void OnOpenBookReadium(Error error, Book book, String path, ArrayList<byte[]> thumbs) { add("OnOpenBookReadium", error, book, path, thumbs); }
        @Override public void OnBookEncryptionCompleted(Error error, Book book) { add("OnBookEncryptionCompleted", error, book); }
        @Override public void OnSyncBookWithServer(Error error) { add("OnSyncBookWithServer", error); }
        @Override public void OnSyncUserBookWithServer(Error error) { add("OnSyncUserBookWithServer", error); }
        @Override public void OnSyncBookProfileWithServer(Error error) { add("OnSyncBookProfileWithServer", error); }
        @Override public void OnSyncBookCarouselsWithServer(Error error) { add("OnSyncBookCarouselsWithServer", error); }
        @Override public void OnReadBook(Error error, Book book, String url) { add("OnReadBook", error, book, url); }
        @Override public void OnReadBookSample(Error error, Book book, String url) { add("OnReadBookSample", error, book, url); }
    }
}
