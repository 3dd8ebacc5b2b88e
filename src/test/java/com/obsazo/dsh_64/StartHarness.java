package com.obsazo.dsh_64;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.adapters.HBookAdapter;
import com.obsazo.dsh_64.cells.BannerCell;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.fragments.BannerFragment;
import com.obsazo.dsh_64.fragments.FragmentHorizontalList;
import com.obsazo.dsh_64.fragments.MainScreenFragment;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.widgets.BannerPagerAdapter;
import com.evtetec.EventUpdater;
import com.evtetec.User;
import com.evtetec.UserProfile;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.backend.BackendServer;
import stubs.signin.SignInServer;

/**
 * What the start needs around the app under Robolectric: the two stand-in servers, a process state as a new
 * process has it, MainMenuActivity launched as the launcher does, waiting on the main looper while the core's timer
 * delivers, the notifications the app dispatched, the home screen as text and as a picture.
 */
public final class StartHarness {
    /** Every notification ContentManager dispatched since the last reset, in order (held here: ContentManager keeps weak references). */
    public static final List<Integer> NOTIFICATIONS = new CopyOnWriteArrayList<>();
    /**
     * Held in a static final field: ContentManager keeps only weak references, so an inline
     * listener could be collected and recording would stop.
     */
    private static final ContentManager.NotificationListener RECORDER = new ContentManager.NotificationListener() {
        @Override
        public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
            // May run off the main thread while waitFor reads the list on it; the copy-on-write
            // list allows that.
            NOTIFICATIONS.add(i_NotificationType);
        }
    };

    private static BackendServer s_Backend;
    private static SignInServer s_SignIn;

    private StartHarness() {
    }

    /** Starts the backend (with its reachability listener) and the sign-in stand-in, over the backend's own data. */
    public static BackendServer startServers() throws IOException {
        s_Backend = BackendServer.start(BackendServer.DATA);
        s_SignIn = SignInServer.start();
        return s_Backend;
    }

    /**
     * Safe to call when the servers were never started or are already stopped.
     */
    public static void stopServers() {
        if (s_SignIn != null) s_SignIn.stop();
        if (s_Backend != null) s_Backend.stop();
        s_SignIn = null;
        s_Backend = null;
    }

    /** A test's start: the process state a new process has, the stand-in servers up. */
    public static BackendServer begin() throws Exception {
        resetProcess();
        return startServers();
    }

    /** A test's end: the home screen (when launched) closed, the process state reset, the servers stopped. */
    public static void end(ActivityController<MainMenuActivity> i_Controller) throws Exception {
        if (i_Controller != null) i_Controller.pause().stop().destroy();
        resetProcess();
        stopServers();
    }

    /**
     * Brings the app's static state back to what a new process has: the managers' singletons (their timers
     * cancelled), ContentManager's listeners and flags, the core (its update thread stopped, the store saved and
     * closed: Core.reset); then starts recording notifications. The app's data directory stays as it is.
     */
    public static void resetProcess() throws Exception {
        // Each named class must declare a static field "m_Instance", or the lookup throws and the
        // reset stops partway through.
        for (String name : new String[] {"RefManager", "InitializationManager", "ConnectionManager", "AlertManager",
                "ModalManager", "NavigationManager", "ProfileManager", "LocalizationManager", "FuseManager", "DMOManager",
                "DownloadManager", "AudioManager", "ShopManager", "ReaderManager"}) {
            Class<?> type = Class.forName("com.obsazo.dsh_64.managers." + name);
            Field instance = type.getDeclaredField("m_Instance");
            instance.setAccessible(true);
            Object manager = instance.get(null);
            // Timers are cancelled before the reference is dropped. Otherwise the old instance's
            // tasks would keep running beside the next instance's.
            if (manager != null) cancelTimers(manager);
            instance.set(null, null);
        }
        Field listeners = ContentManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        ContentManager.OFFLINE_MODE = false;
        ContentManager.LOGIN_DONE = false;
        // The update thread is stopped before Core.reset, so nothing updates the core while it is
        // being reset.
        EventUpdater.createEventUpdater().StopUpdateThread();
        Method reset = Class.forName("com.evtetec.Core").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        // Cleared before the recorder is registered again, so the list holds only this run's
        // notifications.
        NOTIFICATIONS.clear();
        ContentManager.addNotificationListener(RECORDER);
    }

    private static void cancelTimers(Object manager) throws IllegalAccessException {
        // Only fields declared on the manager's own class whose type is exactly Timer. Inherited
        // fields, static timers and Timer subclasses are left running.
        for (Field field : manager.getClass().getDeclaredFields()) {
            if (field.getType() == Timer.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Timer timer = (Timer) field.get(manager);
                if (timer != null) timer.cancel();
            }
        }
    }

    /**
     * MainMenuActivity created, started, resumed and shown, as the launcher starts it. Robolectric's main thread takes
     * seconds for this the first time in a process, where a device takes a fraction of the core's 500 ms callback
     * tick; so the core's callbacks (ThreadPoolRunLoop.Update on the app's timer) wait until the activity is up, as on
     * a device, instead of landing between the home page's first build and its delayed placing.
     */
    public static ActivityController<MainMenuActivity> launch() throws Exception {
        registerSounds();
        Field drainLock = Class.forName("com.evtetec.RunLoop").getDeclaredField("sDrainLock");
        drainLock.setAccessible(true);
        // Holding the core's drain lock for the whole setup makes its callbacks wait until the
        // activity is up.
        synchronized (drainLock.get(null)) {
            return Robolectric.buildActivity(MainMenuActivity.class).setup();
        }
    }

    /**
     * Robolectric's media player plays only sources it was told of: the app's sounds (res/raw), one second each. It
     * restarts a looping track twice at each end (its events double every pass and stall the main looper after some
     * seconds), so the looping background music lasts an hour.
     */
    private static void registerSounds() throws IllegalAccessException {
        for (Field sound : R.raw.class.getFields()) {
            // The URI is built from the package and the resource id. The media player only plays a
            // source it was told of when it is given the same URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + R.class.getPackage().getName() + "/" + sound.getInt(null)),
                    sound.getInt(null) == R.raw.music_background ? new ShadowMediaPlayer.MediaInfo(3_600_000, 0) : new ShadowMediaPlayer.MediaInfo());
        }
    }

    /**
     * Runs the main looper until the condition holds (false at the timeout), its clock kept in step with the real one,
     * so that delayed posts fall between the core's callbacks (real threads) as they do on a device.
     */
    public static boolean waitFor(BooleanSupplier i_Condition, long i_TimeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        long clock = start;
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the looper's clock by the real time since the last pass, so delayed posts
            // run when they would on a device. The first pass advances by zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            // Checked before the timeout, so a condition that holds at the last pass still returns
            // true. Overruns the timeout by at most one pass.
            if (i_Condition.getAsBoolean()) return true;
            if (now - start > i_TimeoutMs) return false;
            // Gives the core's real threads time to run between passes.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for about this long (delayed posts included). */
    public static void settle(long i_Ms) throws InterruptedException {
        // The condition never holds, so this always runs the full time. The false it returns is
        // ignored.
        waitFor(() -> false, i_Ms);
    }

    /** Waits (30 s at most) for the end of the app's initialization: notification 915. */
    public static void awaitInitialization() throws InterruptedException {
        // Half the time the start command allows (60 s).
        assertTrue("initialization ended (915)", waitFor(() -> NOTIFICATIONS.contains(915), 30_000));
    }

    /** The launched home screen once initialization ended, the main looper then run this long. */
    public static MainMenuActivity started(ActivityController<MainMenuActivity> i_Controller, long i_SettleMs) throws InterruptedException {
        awaitInitialization();
        settle(i_SettleMs);
        return i_Controller.get();
    }

    /** The app's store holds this user of the stand-in, as after its sign-in: the next launch is that user's. */
    public static void storeUser(BackendServer i_Server, String i_UserId) throws Exception {
        JSONObject user = i_Server.object("users").getJSONObject(i_UserId);
        File store = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "dsh.db");
        // Replaces the whole store file with only this user; anything stored before is lost.
        Files.write(store.toPath(), new JSONObject().put("user", user).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The dialog fragment shown under this tag (waited for this long), asserted there. */
    public static DialogFragment dialog(FragmentActivity i_Activity, String i_Tag, long i_TimeoutMs) throws InterruptedException {
        // The result is ignored; the assertion below checks again.
        waitFor(() -> shown(i_Activity, i_Tag) != null, i_TimeoutMs);
        DialogFragment dialog = shown(i_Activity, i_Tag);
        assertNotNull(i_Tag + " shown", dialog);
        return dialog;
    }

    /** The dialog fragment under this tag when its dialog shows, else null. */
    public static DialogFragment shown(FragmentActivity i_Activity, String i_Tag) {
        Fragment f = i_Activity.getSupportFragmentManager().findFragmentByTag(i_Tag);
        // A dialog fragment counts as shown only once it has a view and its dialog is showing.
        return f instanceof DialogFragment && f.getView() != null && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    /** The age gate shows (waited for this long); the birth year typed and submitted. */
    public static void answerAgeGate(FragmentActivity i_Activity, String i_Year, long i_TimeoutMs) throws InterruptedException {
        DialogFragment gate = dialog(i_Activity, "AGE_GATE", i_TimeoutMs);
        ((EditText) gate.getView().findViewById(R.id.modal_ag_edt)).setText(i_Year);
        gate.getView().findViewById(R.id.modal_ag_btn).performClick();
        // Lets the work posted by the submit run before the caller checks the result.
        settle(300);
    }

    /** The fragment of this type with a view (waited for 5 s), asserted there. */
    public static Fragment page(FragmentActivity i_Activity, Class<? extends Fragment> i_Type) throws InterruptedException {
        waitFor(() -> find(i_Activity, i_Type) != null, 5_000);
        assertNotNull(i_Type.getSimpleName() + " shown", find(i_Activity, i_Type));
        return find(i_Activity, i_Type);
    }

    /** The first fragment of this type with a view, null when none. */
    public static Fragment find(FragmentActivity i_Activity, Class<? extends Fragment> i_Type) {
        // Fragments without a view are skipped, so a fragment that was only added is not returned.
        for (Fragment f : i_Activity.getSupportFragmentManager().getFragments()) if (i_Type.isInstance(f) && f.getView() != null) return f;
        return null;
    }

    /** Taps the view, asserted shown on screen first: inside its window, with a width and a height (performClick takes a view anywhere). */
    public static void tapShown(View i_View) {
        int[] at = new int[2];
        i_View.getLocationInWindow(at);
        View window = i_View.getRootView();
        // The view needs an id: getResourceEntryName throws for a view without one before the
        // assertion can report.
        assertTrue(i_View.getResources().getResourceEntryName(i_View.getId()) + " shown on screen", i_View.isShown() && i_View.getWidth() > 0 && i_View.getHeight() > 0
                && at[0] >= 0 && at[1] >= 0 && at[0] + i_View.getWidth() <= window.getWidth() && at[1] + i_View.getHeight() <= window.getHeight());
        i_View.performClick();
    }

    /** The text of the TextView with this id under the view. */
    public static String text(View i_Root, int i_Id) {
        return ((TextView) i_Root.findViewById(i_Id)).getText().toString();
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity i_Activity, int i_Id) {
        return ((TextView) i_Activity.findViewById(i_Id)).getText().toString();
    }

    /** The options menu the activity built last (null before it built one). */
    public static Menu menu(MainMenuActivity i_Activity) {
        try {
            Field field = MainMenuActivity.class.getDeclaredField("m_Menu");
            field.setAccessible(true);
            return (Menu) field.get(i_Activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One module of the home screen: its name in the game configuration's order, its title, its books (or banners). */
    public static final class HomeModule {
        public final String id;
        public final String title;
        public final List<String> items;

        HomeModule(String i_Id, String i_Title, List<String> i_Items) {
            id = i_Id;
            title = i_Title;
            items = i_Items;
        }

        @Override
        public String toString() {
            // For example, id "top", title "Top" and items A and B give: top "Top": A, B. With no
            // title and no items, only the id.
            return id + (title.isEmpty() ? "" : " \"" + title + "\"") + (items.isEmpty() ? "" : ": " + String.join(", ", items));
        }
    }

    /** The modules the home screen shows, top to bottom (empty while the page is not built). */
    public static List<HomeModule> homeModules(MainMenuActivity i_Activity) {
        List<HomeModule> out = new ArrayList<>();
        MainScreenFragment home = null;
        for (Fragment f : i_Activity.getSupportFragmentManager().getFragments()) {
            // No break here: when there are several, the last MainScreenFragment listed wins.
            if (f instanceof MainScreenFragment) home = (MainScreenFragment) f;
        }
        if (home == null || home.getView() == null) return out;
        List<Fragment> modules = new ArrayList<>();
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            // Only modules whose views are attached to the page count; detached ones are skipped.
            if (f != null && f.getView() != null && f.getView().getParent() != null) modules.add(f);
        }
        // in the order of their containers on the page
        Collections.sort(modules, (a, b) -> Integer.compare(position(a.getView()), position(b.getView())));
        for (Fragment module : modules) {
            String id = module instanceof FragmentHorizontalList ? ((FragmentHorizontalList) module).getModuleId()
                    : module instanceof BannerFragment ? "banners" : module.getClass().getSimpleName();
            out.add(new HomeModule(id, firstText(module.getView()), books(module.getView())));
        }
        return out;
    }

    /** The ids of the home screen's modules, top to bottom. */
    public static List<String> moduleIds(MainMenuActivity i_Activity) {
        List<String> ids = new ArrayList<>();
        for (HomeModule module : homeModules(i_Activity)) ids.add(module.id);
        return ids;
    }

    private static int position(View i_ModuleView) {
        View container = (View) i_ModuleView.getParent();
        // Assumes each module view sits in its own container and all the containers share one
        // parent. The order is the containers' order in that parent.
        return ((ViewGroup) container.getParent()).indexOfChild(container);
    }

    /** The user, the readers and the home modules as the start prints them. */
    public static String describe(MainMenuActivity i_Activity) {
        StringBuilder out = new StringBuilder();
        User user = RefManager.getInstance().getUserController().GetCurrentUser();
        // A missing or empty value from that accessor marks a guest.
        out.append("User: ").append(user == null ? "none" : user.getUserId() + (user.getDisneyId() == null || user.getDisneyId().isEmpty() ? " (guest)" : " (" + user.getEmail() + ")"))
                .append('\n');
        UserProfile selected = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        out.append("Readers:\n");
        for (UserProfile p : RefManager.getInstance().getUserController().GetUserProfiles()) {
            out.append("  ").append(p.getFirstName().isEmpty() ? "(no name)" : p.getFirstName()).append(" (").append(p.getProfileId()).append(')')
                    .append(p.getHoh() ? " head of household" : "")
                    .append(selected != null && selected.getProfileId().equals(p.getProfileId()) ? ", selected" : "")
                    .append(", tokens ").append(p.getCredits()).append('\n');
        }
        out.append("HUD: ").append(String.join(" | ", texts(i_Activity.findViewById(R.id.action_bar)))).append('\n');
        out.append("Home screen:\n");
        for (HomeModule module : homeModules(i_Activity)) out.append("  ").append(module).append('\n');
        // Only Robolectric's latest dialog is described; an earlier one still showing is not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(String.join(" | ", texts(dialog.getWindow().getDecorView()))).append('\n');
        }
        return out.toString();
    }

    private static String firstText(View v) {
        List<String> all = texts(v);
        return all.isEmpty() ? "" : all.get(0);
    }

    /** The non-empty texts of the visible TextViews under v, in tree order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not visible (invisible or gone) is skipped with its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed, and whitespace-only texts are dropped.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /** The titles of the books in the book lists under v, the ids of the banners in a banner pager. */
    private static List<String> books(View v) {
        List<String> out = new ArrayList<>();
        // A list or pager that matches is not searched further down.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof HBookAdapter) {
            for (BookCell cell : ((HBookAdapter) ((RecyclerView) v).getAdapter()).getSource()) {
                out.add(cell.getBook().getTitle());
            }
        } else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() instanceof BannerPagerAdapter) {
            try {
                // Read by reflection because the adapter keeps its banners private.
                Field banners = BannerPagerAdapter.class.getDeclaredField("m_Banners");
                banners.setAccessible(true);
                for (Object cell : (List<?>) banners.get(((ViewPager) v).getAdapter())) {
                    out.add(((BannerCell) cell).getBanner().getId());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(books(g.getChildAt(i)));
        }
        return out;
    }

    /** Draws the window as it is now (native graphics) into a PNG file. */
    public static File screenshot(Activity i_Activity, File i_File) throws IOException {
        View root = i_Activity.getWindow().getDecorView();
        return savePng(draw(root, root.getWidth(), root.getHeight()), i_File);
    }

    /** Draws the whole home page, scrolled-away modules included, into a PNG file. */
    public static File screenshotHomePage(MainMenuActivity i_Activity, File i_File) throws IOException {
        View page = i_Activity.findViewById(R.id.main_content_scrollview);
        // Draws the scroll view's single child at its full size, which takes in what is scrolled
        // out of view. Without a child, the page itself is drawn.
        View content = page instanceof ViewGroup && ((ViewGroup) page).getChildCount() > 0 ? ((ViewGroup) page).getChildAt(0) : page;
        return savePng(draw(content, content.getWidth(), content.getHeight()), i_File);
    }

    private static Bitmap draw(View v, int w, int h) {
        // Bitmap.createBitmap throws on a zero width or height, so an unlaid view becomes a 1x1
        // image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        // Pixels the view does not paint would otherwise stay transparent.
        bitmap.eraseColor(Color.WHITE);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static File savePng(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /** Copies a directory tree over another (files replaced, nothing deleted). */
    public static void copyTree(File i_From, File i_To) throws IOException {
        // A missing source copies nothing. That is how a first launch starts without saved data.
        if (!i_From.isDirectory()) return;
        Path from = i_From.toPath();
        Path to = i_To.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists each folder before its contents, so target folders exist before
            // files are copied into them.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
