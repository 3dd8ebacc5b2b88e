/*
 * Builds an app controller against a BackendServer that is started fresh for each test, with a
 * fake NativeAccess and listeners that turn callbacks into recorded events. A test calls create,
 * usually initialize next, and then await for each callback it expects. The listeners append to
 * the shared events list, and await drives the run loop and takes matching events out of that
 * list. The idfv and guestBundle fields are read by the fake NativeAccess whenever the app asks
 * for them. After each test, the server is stopped and Core.reset is called.
 */
package com.evtetec;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.backend.BackendServer;

/**
 * The backend stand-in in-process, and createAppController as the app calls it with listeners on the app, user,
 * server status, reward and book controllers that record each callback as {name, args...}; await pumps
 * ThreadPoolRunLoop.Update as the app's timer does.
 */
abstract class UserControllersTestBase {
    /**
     * JUnit makes a new root folder for each test and deletes it afterwards, so files never holds
     * data left by an earlier test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    BackendServer server;
    File files;
    /**
     * JUnit 4 builds a new instance for every test method, so each test gets its own run loop and
     * event list.
     */
    final ThreadPoolRunLoop loop = ThreadPoolRunLoop.createThreadPool();
    /**
     * Iteration over a CopyOnWriteArrayList works on a snapshot, so await can remove the matched
     * event inside its for-each loop without a ConcurrentModificationException.
     */
    final List<Object[]> events = new CopyOnWriteArrayList<>();
    /** What GetIDFV and GetFuseParameter("v2.0-reward-guest") answer. */
    String idfv = "";
    /**
     * Both fields are read each time the app calls into NativeAccess, not copied at create, so a
     * test may change them after create and before the call that reads them.
     */
    String guestBundle = "";

    @Before
    public void startServer() throws Exception {
        // A new server is started for each test with BackendServer.DATA, and stopServer stops it
        // again.
        server = BackendServer.start(BackendServer.DATA);
        files = tmp.newFolder("files");
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods even when the test fails, so the server is stopped and
        // Core.reset is called after every test.
        server.stop();
        Core.reset();
    }

    AppControllerImpl create(String userAgent) {
        // The config points the app at the server's REST and CDN URLs and at the per-test files
        // folder. The cast throws ClassCastException if createAppController returns any other
        // implementation.
        AppControllerImpl app = (AppControllerImpl) AppController.createAppController(new ApplicationConfig(BackendServer.restUrl(), "channel",
                "promotion", "application/json", userAgent, "en_US", BackendServer.cdnUrl(), files.getPath()), new NativeAccess() {
            // No keychain user and no cloud account are offered, because every one of these
            // methods answers null or false.
            @Override public User GetKeychainUser() { return null; }
            @Override public boolean CanRetrieveAccountFromCloud() { return false; }
            @Override public User RetrieveCurrentUserFromCloud() { return null; }
            // Only the key "v2.0-reward-guest" gets guestBundle; every other key gets an empty
            // string.
            @Override public String GetFuseParameter(String key) { return key.equals("v2.0-reward-guest") ? guestBundle : ""; }
            @Override public void StartFuseSession() { }
            @Override public boolean IsWifi() { return true; }
            // This native call is recorded like the listener callbacks, so a test can await
            // "LogDisneyLoginCompleted" with the success flag at index 1.
            @Override public void LogDisneyLoginCompleted(boolean success) { on("LogDisneyLoginCompleted", success); }
            @Override public String GetIDFV() { return idfv; }
        });
        // OnInitializeWidget is ignored, so awaiting it always times out.
        app.SetAppListener(new AppControllerListener() {
            @Override public void OnInitializeApplication(Error e) { on("OnInitializeApplication", e); }
            @Override public void OnInitializeWidget(Error e) { }
        });
        // Every user callback is recorded with all its arguments in declaration order. For these,
        // index 1 is the Error and index 2 onward holds the results.
        app.GetUserController().AddUserControllerListener(new UserControllerListener() {
            @Override public void OnSyncUserFromServer(Error e, User user) { on("OnSyncUserFromServer", e, user); }
            @Override public void OnCreateGuestUser(Error e, User user, String info) { on("OnCreateGuestUser", e, user, info); }
            @Override public void OnSynchronizeUser(Error e, User user, User merged, String bundle, boolean required) { on("OnSynchronizeUser", e, user, merged, bundle, required); }
            @Override public void OnLogin(Error e, User user) { on("OnLogin", e, user); }
            @Override public void OnMergeUser(Error e, User user) { on("OnMergeUser", e, user); }
            @Override public void OnLoginFromIDFV(Error e, User user) { on("OnLoginFromIDFV", e, user); }
            @Override public void OnSyncUserProfilesFromServer(Error e, ArrayList<UserProfile> profiles) { on("OnSyncUserProfilesFromServer", e, profiles); }
            @Override public void OnCreateUserProfile(Error e, UserProfile profile) { on("OnCreateUserProfile", e, profile); }
            @Override public void OnUpdateUserProfile(Error e, UserProfile profile) { on("OnUpdateUserProfile", e, profile); }
            @Override public void OnRemoveUserProfile(Error e, String profileId) { on("OnRemoveUserProfile", e, profileId); }
            @Override public void OnUpdateUserCredits(Error e) { on("OnUpdateUserCredits", e); }
            @Override public void OnOnboardingComplete(Error e) { on("OnOnboardingComplete", e); }
            @Override public void OnOnboardingReset(Error e) { on("OnOnboardingReset", e); }
            @Override public void OnOnboardingSkip(Error e) { on("OnOnboardingSkip", e); }
            @Override public void OnSyncProfileRanksFromServer(Error e, ArrayList<ProfileRank> ranks) { on("OnSyncProfileRanksFromServer", e, ranks); }
            @Override public void OnPostIDFV(Error e) { on("OnPostIDFV", e); }
        });
        // Two of these callbacks take the Error last, so for OnGetVersionInfo and OnGetGeolocate
        // index 1 is the result and index 2 is the Error.
        app.GetServerStatusController().AddServerStatusControllerListener(new ServerStatusControllerListener() {
            @Override public void OnGetServerStatus(Error e) { on("OnGetServerStatus", e); }
            @Override public void OnGetVersionInfo(VersionInfo info, Error e) { on("OnGetVersionInfo", info, e); }
            @Override public void OnGetGeolocate(String country, Error e) { on("OnGetGeolocate", country, e); }
        });
        app.GetRewardController().AddRewardControllerListener(new RewardControllerListener() {
            @Override public void OnGetRewardItemBundle(Error e, RewardItemBundle bundle) { on("OnGetRewardItemBundle", e, bundle); }
        });
        // Only OnSyncBookWithServer is recorded here. The other book callbacks have empty bodies,
        // so awaiting any of them fails after the timeout.
        app.GetBookController().AddBookControllerListener(new BookControllerListener() {
            @Override public void OnSyncBookWithServer(Error e) { on("OnSyncBookWithServer", e); }
            @Override public void OnGetWidgetCarouselFromServer(Error e, BookCarousel c) { }
            @Override public void OnGetBookCarouselFromServer(Error e, BookCarousel c) { }
            @Override public void OnSetBookOpened(Error e, String id) { }
            @Override public void OnSetBookProgression(Error e, String id) { }
            @Override public void OnSetBookCompleted(Error e, String id) { }
            @Override public void OnGetBookCover(Book b, byte[] d, boolean high) { }
            @Override public void OnGetBookFranchiseIcon(BookFranchise f, byte[] d) { }
            @Override public void OnGetBookFranchiseData(BookFranchise f, BookFranchiseData d) { }
            @Override public void OnOpenBook(Book b, byte[] d, ArrayList<byte[]> k) { }
            @Override public void OnPurchaseBook(Error e, Book b) { }
            @Override public void OnGetBooksYouMightLike(Error e, ArrayList<Book> books) { }
            @Override public void OnSearchBook(String q, ArrayList<Book> books) { }
            @Override public void OnBookDownloadCompleted(Error e, Book b) { }
            @Override public void OnBookCoverDownloadCompleted(Error e, Book b, boolean high) { }
            @Override public void OnBookFranchiseDataDownloadCompleted(Error e, BookFranchise f, BookFranchiseData d) { }
            @Override public void OnBookCarouselBackgroundDownloadCompleted(Error e, BookCarousel c, byte[] d) { }
            @Override public void OnBookDownloadProgress(Book b, double p) { }
            @Override public void OnBookCoverDownloadProgress(Book b, double p, boolean high) { }
            @Override public void OnBookFranchiseDataDownloadProgress(BookFranchise f, double p) { }
            @Override public void OnBookCarouselBackgroundDownloadProgress(BookCarousel c, double p) { }
            @Override public void OnBookDownloadCancelled(Book b) { }
            @Override public void OnBookCoverDownloadCancelled(Book b, boolean high) { }
            @Override public void OnBookFranchiseDataDownloadCancelled(BookFranchise f) { }
            @Override public void OnBookCarouselBackgroundDownloadCancelled(BookCarousel c) { }
            @Override public void OnBookSampleDownloadCompleted(Error e, Book b, byte[] d, ArrayList<byte[]> k) { }
            @Override public void OnBookSampleDownloadCompletedReadium(Error e, Book b, String path, ArrayList<byte[]> k) { }
            @Override public void OnBookSampleDownloadProgress(Book b, double p) { }
            @Override public void OnBookSampleDownloadCancelled(Book b) { }
            @Override public void OnOpenBookReadium(Error e, Book b, String path, ArrayList<byte[]> k) { }
            @Override public void OnBookEncryptionCompleted(Error e, Book b) { }
            @Override public void OnSyncUserBookWithServer(Error e) { }
            @Override public void OnSyncBookProfileWithServer(Error e) { }
            @Override public void OnSyncBookCarouselsWithServer(Error e) { }
            @Override public void OnReadBook(Error e, Book b, String s) { }
            @Override public void OnReadBookSample(Error e, Book b, String s) { }
        });
        return app;
    }

    /**
     * Prepends the name to the arguments: on("OnLogin", e, user) stores {"OnLogin", e, user}. A
     * single null Error still arrives as a one-element args array, because Error is not an array
     * type, so event[1] exists and is null.
     */
    private void on(String name, Object... args) {
        Object[] event = new Object[args.length + 1];
        event[0] = name;
        System.arraycopy(args, 0, event, 1, args.length);
        // Events are appended, and await scans from the start, so the earliest matching event is
        // the one taken.
        events.add(event);
    }

    /** Pumps the run loop until the named callback arrives (taken from the record); its arguments from index 1. */
    Object[] await(String name) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping 20 ms after each pass that finds nothing. Update
        // runs before each scan so that work queued on the loop can deliver its callbacks first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            loop.Update();
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    // Arrays compare by identity, so remove drops exactly this event. Later events
                    // with the same name stay for later awaits.
                    events.remove(event);
                    return event;
                }
            }
        }
        // fail throws an AssertionError that lists the names still recorded. The return after it
        // only satisfies the compiler.
        fail("no " + name + " in " + names());
        return null;
    }

    /** The first-launch start: InitializeApplication succeeds. */
    void initialize(AppControllerImpl app) throws InterruptedException {
        app.InitializeApplication();
        // await has already removed this event, so a later await for the same name needs a new
        // initialization.
        Object[] done = await("OnInitializeApplication");
        // Index 1 is the Error passed to OnInitializeApplication, and null there means success.
        assertTrue("init failed: " + done[1], done[1] == null);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps the recorded order, so the failure message shows the callbacks that are still
        // unclaimed in the order they arrived.
        for (Object[] event : events) names.add((String) event[0]);
        return names;
    }
}
