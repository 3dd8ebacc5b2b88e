/*
 * Tests the Assets helper, which moves asset URLs onto the configured CDN and downloads them to a
 * file. setUp gives the server its own data folder, writes a 300,000-byte cover of seeded random
 * bytes under its cdn folder, and creates the app, which gives Assets the CDN URL and the files
 * folder. The download tests wait on a latch that the done callback releases; they call no Update.
 */
package com.evtetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendServer;

public class AssetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private File files;

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder("backend");
        server = BackendServer.start(data);
        // Seed 7 makes the content the same on every run; the test expects at least ten progress
        // reports for these 300,000 bytes.
        byte[] cover = new byte[300_000];
        new Random(7).nextBytes(cover);
        File source = new File(data, "cdn/books/b1/assets/cover.jpg");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), cover);
        files = tmp.newFolder("files");
        AppController.createAppController(new ApplicationConfig(BackendServer.restUrl(), "channel", "promotion", "application/json",
                "DSC/Android/2.2.1", "en_US", BackendServer.cdnUrl(), files.getPath()), null);
    }

    @After
    public void tearDown() {
        server.stop();
        Core.reset();
    }

    @Test
    public void urlsWithForeignHostsOrNoHostAreFetchedFromTheCdnKeepingThePath() {
        String cdn = BackendServer.cdnUrl();
        // Each case keeps the path and query and replaces the host: a foreign host, doubled
        // slashes collapsed to single ones, a path with no host, and a URL already on the CDN,
        // which comes back unchanged.
        assertEquals(cdn + "books/b1/assets/cover.jpg", Assets.rebase("https://public-static.covers.example/books/b1/assets/cover.jpg"));
        assertEquals(cdn + "franchises/f1/assets/icon.png?v=2", Assets.rebase("https://static.fables.example//franchises//f1/assets/icon.png?v=2"));
        assertEquals(cdn + "banners/x/thumbnail.jpg", Assets.rebase("/banners/x/thumbnail.jpg"));
        assertEquals(cdn + "avatars/a1/assets/avatar.jpg", Assets.rebase(cdn + "avatars/a1/assets/avatar.jpg"));
    }

    @Test
    public void downloadReportsRisingProgressAndLeavesTheFileInPlace() throws Exception {
        List<long[]> progress = new CopyOnWriteArrayList<>();
        Error[] result = {null};
        CountDownLatch done = new CountDownLatch(1);
        File dest = new File(files, "images/covers/b1_high");

        // The first argument is the key that isRunning checks; the URL's host is foreign, but its
        // path matches the file written in setUp.
        boolean started = Assets.download("cover:b1:high", "https://public-static.covers.example/books/b1/assets/cover.jpg", dest,
                new Assets.Callback() {
                    @Override
                    public void progress(long bytes, long total) {
                        progress.add(new long[]{bytes, total});
                    }

                    @Override
                    public void done(Error error) {
                        result[0] = error;
                        done.countDown();
                    }
                });

        assertTrue(started);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNull(result[0]);
        assertTrue(progress.size() >= 10);
        // Byte counts must rise strictly at every report and end at 300,000 of 300,000, and the
        // file read back must equal the source.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i)[0] > progress.get(i - 1)[0]);
        assertEquals(300_000, progress.get(progress.size() - 1)[0]);
        assertEquals(300_000, progress.get(progress.size() - 1)[1]);
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "backend/cdn/books/b1/assets/cover.jpg").toPath()), Assets.read(dest));
        // After done the key is no longer running and the tmp folder under files is empty, so no
        // partial data is left there.
        assertFalse(Assets.isRunning("cover:b1:high"));
        assertEquals(0, new File(files, "tmp").list().length);
    }

    @Test
    public void aMissingAssetIsAnApplicationErrorNotAServerFailure() throws Exception {
        Error[] result = {null};
        CountDownLatch done = new CountDownLatch(1);
        File dest = new File(files, "images/covers/b2_low");
        // No file exists at this path under the cdn folder; only the done callback is given here.
        Assets.download("cover:b2:low", "https://public-static.covers.example/books/b2/assets/thumbnail-xhdpi.jpg", dest, error -> {
            result[0] = error;
            done.countDown();
        });

        assertTrue(done.await(20, TimeUnit.SECONDS));
        // A missing file is reported as an APPLICATION error with INTERNALAPPLICATIONERROR, and
        // nothing is written at the destination.
        assertEquals(ErrorType.APPLICATION, result[0].getErrorType());
        assertEquals(ErrorCode.INTERNALAPPLICATIONERROR, result[0].getErrorCode());
        assertFalse(dest.exists());
    }
}
