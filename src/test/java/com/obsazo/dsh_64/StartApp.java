package com.obsazo.dsh_64;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obsazo.dsh_64.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.backend.BackendServer;

/**
 * The start command (README, "Start"): {@code mvn -q test -Dtest=StartApp} starts the stand-in servers, launches
 * MainMenuActivity under Robolectric, waits for the end of initialization (notification 915), saves the screen under
 * target/start/ and prints what the home screen holds. The app's data directory is kept in target/start-data between
 * runs (in target/start-data/app, copied in before the launch and out after), and the backend stand-in's state beside
 * it (target/start-data/backend);
 * {@code -Dfresh=true} or {@code mvn clean} starts from none.
 * Not a test: its name keeps it out of the normal {@code mvn test} run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final File DATA = new File("target/start-data");
    /** The app's data directory (the core's store, preferences, downloaded files). */
    private static final File APP_DATA = new File(DATA, "app");
    private static final File OUT = new File("target/start");
    /** The backend stand-in's state (users, profiles, libraries...), kept with the app's data. */
    private static final File BACKEND_STATE = new File(DATA, "backend");

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("fresh")) delete(DATA);
        // Worked out before anything is copied, because the copy-out at the end of a run creates
        // this folder.
        boolean firstLaunch = !APP_DATA.isDirectory();
        Context app = RuntimeEnvironment.getApplication();
        File dataDir = new File(app.getApplicationInfo().dataDir);

        BackendServer backend = StartHarness.startServers();
        // The backend's saved state is loaded before the app starts, so the app's first calls see
        // last run's users.
        backend.loadState(BACKEND_STATE);
        try {
            // The reset saves and closes any store open in this process before the saved data is
            // copied over it. Otherwise a later save could overwrite the copied files.
            StartHarness.resetProcess();
            StartHarness.copyTree(APP_DATA, dataDir);
            System.out.println("Start: " + (firstLaunch ? "first launch (fresh data)" : "again, with the data of " + DATA));

            ActivityController<MainMenuActivity> controller = StartHarness.launch();
            // The result is kept but only asserted at the very end, so the screenshots and data
            // are still saved when initialization does not end.
            boolean initialized = StartHarness.waitFor(() -> StartHarness.NOTIFICATIONS.contains(915), 60_000);
            // the home page builds its modules after 915; their covers arrive over the next moments
            StartHarness.waitFor(() -> StartHarness.homeModules(controller.get()).size() > 0, 10_000);
            // Lets the covers that arrive after the modules are built show up in the screenshots.
            StartHarness.settle(3_000);

            MainMenuActivity activity = controller.get();
            File screen = StartHarness.screenshot(activity, new File(OUT, "screen.png"));
            File page = StartHarness.screenshotHomePage(activity, new File(OUT, "home-page.png"));
            System.out.println(initialized ? "Initialization ended (915)." : "Initialization did not end within a minute.");
            System.out.print(StartHarness.describe(activity));
            System.out.println("Screenshots: " + screen.getPath() + ", " + page.getPath());

            controller.pause().stop().destroy();
            // the end of the process: timers and threads stopped, the store saved
            StartHarness.resetProcess();
            StartHarness.copyTree(dataDir, APP_DATA);
            backend.saveState(BACKEND_STATE);
            // Asserted only after both states are saved. If anything before this throws, nothing
            // is copied out, but the finally block still stops the servers.
            assertTrue("initialization ended (notification 915)", initialized);
        } finally {
            StartHarness.stopServers();
        }
    }

    private static void delete(File dir) throws Exception {
        if (!dir.exists()) return;
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            // Walking in reverse order deletes each folder's contents before the folder itself.
            // Failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
