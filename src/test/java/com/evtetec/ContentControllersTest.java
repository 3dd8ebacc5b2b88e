/*
 * Tests the avatar, banner and product controllers of one AppControllerImpl against a
 * BackendServer started on the shared DATA folder. setUp seeds the server with user u1 and one
 * profile, puts the same user in Core's store, creates the controller over a fresh files folder,
 * and registers listeners that record each callback of interest as an array holding its name and
 * then its arguments. Each test starts an operation and then calls await, which drives the run
 * loop's Update until that callback has been recorded. Expected bytes are read straight from the
 * server's cdn folder. tearDown stops the server, resets Core and clears recorded purchases, so no
 * state carries into the next test.
 */
package com.evtetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import stubs.backend.BackendServer;

/** Avatars, banners, product bundles, promo apps and receipts against the backend stand-in and its data. */
public class ContentControllersTest {
    /**
     * Each test gets its own files directory, so icons and art downloaded by one test are absent
     * in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private AppControllerImpl app;
    /**
     * Queued controller callbacks are delivered only when this loop's Update runs; await is what
     * calls it.
     */
    private final ThreadPoolRunLoop loop = ThreadPoolRunLoop.createThreadPool();
    /**
     * Each entry is the callback name followed by its arguments in listener order, so index 1 is
     * usually the Error. Copy-on-write lets await remove an entry while it iterates, and an append
     * from another thread cannot break an iteration that is in progress.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server's collections, such as users, profiles and avatars, are seeded and read
        // through object and array.
        server = BackendServer.start(BackendServer.DATA);
        User user = new User("u1", "", "", "", "", "", "", "", 0, 0, false, false, false, new ArrayList<>(), false, false, false, false, false);
        server.object("users").put("u1", Json.of(user));
        // Profile p1 is the main reader (the true flag) with 3 credits; the receipt test counts on
        // this: 3 plus 10 granted tokens gives 13.
        server.object("profiles").put("u1", new JSONArray().put(Json.of(new UserProfile("p1", "u1", "owl", "", "", 0, "en_US", 0, 0, 3, true, ""))));
        // The "DSC/Android/2.2.1" argument carries the app version the server checks; REST and CDN
        // urls point at the started server.
        app = (AppControllerImpl) AppController.createAppController(new ApplicationConfig(BackendServer.restUrl(), "channel", "promotion",
                "application/json", "DSC/Android/2.2.1", "en_US", BackendServer.cdnUrl(), tmp.newFolder("files").getPath()), null);
        // The local store holds the same u1 user as the server, so both sides agree on who is
        // signed in.
        Core.store().put("user", Json.of(user));
        app.SetAppListener(new AppControllerListener() {
            @Override public void OnInitializeApplication(Error error) { events.add(new Object[]{"OnInitializeApplication", error}); }
            @Override public void OnInitializeWidget(Error error) { }
        });
        // Only sync and completion callbacks are recorded; progress, cancel and get callbacks are
        // ignored because no test waits for them.
        app.mAvatar.AddAvatarControllerListener(new AvatarControllerListener() {
            @Override public void OnSyncAvatarsFromServer(Error e, ArrayList<Avatar> list) { events.add(new Object[]{"OnSyncAvatarsFromServer", e, list}); }
            @Override public void OnAvatarIconDownloadProgress(Avatar a, double p) { }
            @Override public void OnAvatarIconDownloadCompleted(Error e, Avatar a) { events.add(new Object[]{"OnAvatarIconDownloadCompleted", e, a}); }
            @Override public void OnAvatarIconDownloadCancelled(Avatar a) { }
            @Override public void OnGetAvatarIcon(Avatar a, byte[] icon) { }
            @Override public void OnAvatarDataDownloadProgress(Avatar a, double p) { }
            @Override public void OnAvatarDataDownloadCompleted(Error e, Avatar a) { events.add(new Object[]{"OnAvatarDataDownloadCompleted", e, a}); }
            @Override public void OnAvatarDataDownloadCancelled(Avatar a) { }
            @Override public void OnGetAvatarData(Avatar a, AvatarData d) { }
        });
        app.mBanner.AddBannerControllerListener(new BannerControllerListener() {
            @Override public void OnSyncBannersFromServer(Error e, ArrayList<Banner> list) { events.add(new Object[]{"OnSyncBannersFromServer", e, list}); }
            @Override public void OnDownloadBannerThumbnailProgress(Banner b, double done, double total, double p) { }
            @Override public void OnDownloadBannerThumbnailCompleted(Error e, Banner b) { events.add(new Object[]{"OnDownloadBannerThumbnailCompleted", e, b}); }
            @Override public void OnDownloadBannerThumbnailCancelled(Banner b) { }
        });
        app.mProduct.AddProductControllerListener(new ProductControllerListener() {
            @Override public void OnSyncProductBundlesWithServer(Error e, ArrayList<ProductBundle> list) { events.add(new Object[]{"OnSyncProductBundlesWithServer", e, list}); }
            @Override public void OnProductBundleIconLoadProgress(ProductBundle b, double done, double total, double p) { }
            @Override public void OnProductBundleIconLoadCompleted(Error e, ProductBundle b) { events.add(new Object[]{"OnProductBundleIconLoadCompleted", e, b}); }
            @Override public void OnProductBundleIconLoadCancelled(ProductBundle b) { }
            @Override public void OnValidateReceipt(Error e, String id, ReceiptValidation rv) { events.add(new Object[]{"OnValidateReceipt", e, id, rv}); }
            @Override public void OnSyncPromoAppsWithServer(Error e, ArrayList<PromoApp> list) { events.add(new Object[]{"OnSyncPromoAppsWithServer", e, list}); }
            @Override public void OnPromoAppIconLoadProgress(PromoApp a, double done, double total, double p) { }
            @Override public void OnPromoAppIconLoadCompleted(Error e, PromoApp a) { events.add(new Object[]{"OnPromoAppIconLoadCompleted", e, a}); }
            @Override public void OnPromoAppIconLoadCancelled(PromoApp a) { }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        Core.reset();
        // clearPurchases is called on the class itself, so recorded purchases are class-level
        // state; without this the receipt test's purchase would still be held in later tests.
        StandInBillingService.clearPurchases();
    }

    @Test
    public void initLeavesAvatarsWithTheirIconsAndIconAndHeroDataAreNeverNull() throws Exception {
        app.InitializeApplication();
        // A null Error at index 1 means initialization, including the avatar sync, succeeded.
        assertNull(await("OnInitializeApplication")[1]);

        ArrayList<Avatar> avatars = app.mAvatar.GetAvatars();
        // One local avatar for each avatar entry on the server.
        assertEquals(server.array("avatars").length(), avatars.size());
        for (Avatar avatar : avatars) {
            // The stored icon must equal the cdn file byte for byte, and the colour must be six
            // lowercase hex digits with no leading '#'.
            assertArrayEquals(cdn("avatars/" + avatar.getId() + "/assets/avatar.jpg"), app.mAvatar.GetAvatarIcon(avatar));
            assertTrue(avatar.getPrimaryColor().matches("[0-9a-f]{6}"));
        }
        // For an unknown id, GetAvatarIcon still returns bytes that ImageIO can decode, so callers
        // always get an image to show.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(app.mAvatar.GetAvatarIcon(app.mAvatar.GetAvatar("no-such-avatar")))));

        // an icon gone from disk: the placeholder at once, the icon again once fetched
        Avatar owl = app.mAvatar.GetAvatar("owl");
        // Core.file resolves paths under the files folder; deleting the icon makes it missing on
        // disk.
        assertTrue(Core.file("images/avatars/owl/icon").delete());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(app.mAvatar.GetAvatarIcon(owl))));
        // The missing icon starts a download on its own; this waits for it to complete.
        assertNull(await("OnAvatarIconDownloadCompleted")[1]);
        assertArrayEquals(cdn("avatars/owl/assets/avatar.jpg"), app.mAvatar.GetAvatarIcon(owl));

        // MyStatsFragment reads getHeroBg() of whatever comes back, then downloads the hero art
        assertNull(app.mAvatar.GetAvatarData(null).getHeroBg());
        // Before any download, the owl's data exists but carries no hero background.
        assertNull(app.mAvatar.GetAvatarData(owl).getHeroBg());
        // The urls name another host, yet the bytes asserted below match the cdn files at the same
        // path, so only the path after the host decides what is fetched.
        app.mAvatar.DownloadAvatarData(owl, "https://static.fables.example/avatars/owl/assets/hero.png",
                "https://static.fables.example/avatars/owl/assets/hero_background-ipad.jpg");
        assertNull(await("OnAvatarDataDownloadCompleted")[1]);
        AvatarData data = app.mAvatar.GetAvatarData(owl);
        // The first url fills getHero and the second fills getHeroBg.
        assertArrayEquals(cdn("avatars/owl/assets/hero.png"), data.getHero());
        assertArrayEquals(cdn("avatars/owl/assets/hero_background-ipad.jpg"), data.getHeroBg());
    }

    @Test
    public void bannersBundlesAndPromoAppsSyncAndTheirArtComesFromTheCdn() throws Exception {
        app.mBanner.SyncBannersFromServer();
        assertNull(await("OnSyncBannersFromServer")[1]);
        Banner shop = app.mBanner.GetBanner("banner-shop");
        // The subscriber level comes straight from the server's banner data.
        assertEquals("free", shop.getSubscriberLevelRequired());
        assertNull(app.mBanner.GetBanner(null));
        // A banner has no thumbnail until it has been downloaded, so the result is null rather
        // than a placeholder.
        assertNull(app.mBanner.GetBannerThumbnail(shop));
        app.mBanner.DownloadBannerThumbnail(shop, shop.getThumbnailUrl());
        assertNull(await("OnDownloadBannerThumbnailCompleted")[1]);
        assertArrayEquals(cdn("banners/banner-shop/assets/thumbnail.png"), app.mBanner.GetBannerThumbnail(shop));

        app.mProduct.SyncProductBundlesWithServer();
        app.mProduct.SyncPromoAppsWithServer();
        assertNull(await("OnSyncProductBundlesWithServer")[1]);
        assertNull(await("OnSyncPromoAppsWithServer")[1]);
        // kinds is indexed by product type id, so every id must be between 0 and 3; an id of 4
        // would throw ArrayIndexOutOfBoundsException.
        boolean[] kinds = new boolean[4];
        for (ProductBundle bundle : app.mProduct.GetProductBundles()) {
            for (Product product : bundle.getProducts()) kinds[product.getProductTypeId()] = true;
            // The fresh user has bought nothing, so no bundle is marked as bought.
            assertFalse(bundle.getAlreadyBought());
        }
        assertTrue("book pack, tokens and subscription", kinds[1] && kinds[2] && kinds[3]);
        ProductBundle tokens = app.mProduct.GetProductBundle("bundle-tokens-small");
        app.mProduct.DownloadProductBundleIcon(tokens, "https://public-static.shop.example/productsbundles/bundle-tokens-small/assets/thumbnail-xhdpi.png");
        assertNull(await("OnProductBundleIconLoadCompleted")[1]);
        assertArrayEquals(cdn("productsbundles/bundle-tokens-small/assets/thumbnail-xhdpi.png"), app.mProduct.GetProductBundleIcon(tokens));
        // get(0) needs the server to list at least one promo app.
        PromoApp promo = app.mProduct.GetPromoApps().get(0);
        app.mProduct.DownloadPromoAppIcon(promo, "https://public-static.shop.example/promotionalapps/" + promo.getAppId() + "/assets/thumbnail.png");
        assertNull(await("OnPromoAppIconLoadCompleted")[1]);
        assertArrayEquals(cdn("promotionalapps/" + promo.getAppId() + "/assets/thumbnail.png"), app.mProduct.GetPromoAppIcon(promo));
    }

    @Test
    public void receiptsAreGrantedOnceRefusalsAreApplicationErrorsAndAFailedOneCanBeRetried() throws Exception {
        // a purchase the store holds (recorded as a checkout would), as the billing helper hands it over
        String receipt = StandInBillingService.heldPurchase(StandInBillingService.recordPurchase("com.obsazo.dsh_64", "starter-pack", ""));
        String order = new JSONObject(receipt).getString("orderId");
        // In maintenance the validation fails with SERVICEUNAVAILABLE, and the callback still
        // carries the sku at index 2 with no validation at index 3.
        server.setMaintenance(true);
        app.mProduct.ValidateGoogleReceipt("starter-pack", order, receipt, false, "");
        Object[] down = await("OnValidateReceipt");
        assertEquals(ErrorCode.SERVICEUNAVAILABLE, ((Error) down[1]).getErrorCode());
        assertEquals("starter-pack", down[2]);
        assertNull(down[3]);

        server.setMaintenance(false);
        // Retry takes no arguments, so the controller must have kept the failed request; it
        // succeeds now that maintenance is off.
        app.mProduct.RetryValidateGoogleReceipt();
        Object[] granted = await("OnValidateReceipt");
        assertNull(granted[1]);
        ReceiptValidation validation = (ReceiptValidation) granted[3];
        // The starter-pack sku maps to bundle-starter-pack, granting 10 tokens and 3 books.
        assertEquals("bundle-starter-pack", validation.getProductBundleId());
        assertEquals(10, validation.getTokenReceived());
        assertEquals(3, validation.getBooksEntitled());
        // The main profile's 3 credits plus 10 tokens gives 13 on the server.
        assertEquals(13, server.object("profiles").getJSONArray("u1").getJSONObject(0).getInt("credits"));
        app.mProduct.SyncProductBundlesWithServer();
        await("OnSyncProductBundlesWithServer");
        ProductBundle pack = app.mProduct.GetProductBundle("bundle-starter-pack");
        assertTrue(pack.getAlreadyBought());
        // After the purchase, only the book-pack products (type 1) in the bundle are entitled.
        for (Product product : pack.getProducts()) assertEquals(product.getProductTypeId() == 1, product.getAlreadyEntitled());

        // ShopManager consumes the purchase on exactly this description
        app.mProduct.ValidateGoogleReceipt("starter-pack", order, receipt, false, "");
        // Sending the same order a second time is refused with this exact description.
        Error again = (Error) await("OnValidateReceipt")[1];
        assertEquals(ErrorType.APPLICATION, again.getErrorType());
        assertEquals("ERROR_VIP_TRANSACTION_ALREADY_PROCESSED", again.getErrorDescription());

        // a well-formed receipt the store does not hold
        app.mProduct.ValidateGoogleReceipt("tokens-small", "GPA.2", purchase("GPA.2", "tokens-small"), false, "c2lnbmVk");
        Error forged = (Error) await("OnValidateReceipt")[1];
        assertEquals(ErrorType.APPLICATION, forged.getErrorType());
        assertEquals(ErrorCode.FORBIDDEN, forged.getErrorCode());
        app.mProduct.ValidateGoogleReceipt("gold_bars", "GPA.3", purchase("GPA.3", "gold_bars"), false, "c2lnbmVk");
        Error unknown = (Error) await("OnValidateReceipt")[1];
        assertEquals(ErrorType.APPLICATION, unknown.getErrorType());
        // Neither refusal granted anything, so the credits are still 13.
        assertEquals(13, server.object("profiles").getJSONArray("u1").getJSONObject(0).getInt("credits"));
    }

    /** A store purchase as the billing helper hands it over (its original JSON). */
    private static String purchase(String orderId, String sku) throws Exception {
        // The order id sets the token; because this purchase is never recorded, the billing
        // service does not hold it.
        return new JSONObject().put("orderId", orderId).put("packageName", "com.obsazo.dsh_64").put("productId", sku)
                .put("purchaseTime", 1420070400000L).put("purchaseState", 0).put("purchaseToken", "token-" + orderId).toString();
    }

    private static byte[] cdn(String path) throws Exception {
        // Reads the expected bytes from DATA/cdn; throws if the file is missing.
        return Files.readAllBytes(new File(BackendServer.DATA, "cdn/" + path).toPath());
    }

    /** Runs Update (as the app's timer does) until the named callback has come; returns and forgets it. */
    private Object[] await(String name) throws InterruptedException {
        // Allows up to 10 seconds, pausing 10 ms between passes, which is about 1000 passes before
        // it gives up.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Update goes first on each pass so that callbacks queued since the last pass are
            // delivered before the list is searched.
            loop.Update();
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    // The oldest matching entry is taken and removed, so a later await for the
                    // same name waits for a new callback, as the receipt test does with
                    // OnValidateReceipt four times.
                    events.remove(event);
                    return event;
                }
            }
        }
        // A timeout fails the test and names the callback that never came.
        throw new AssertionError("no " + name);
    }
}
