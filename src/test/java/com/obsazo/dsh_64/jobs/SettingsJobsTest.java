package com.obsazo.dsh_64.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.modals.AgeGateDialog;
import com.obsazo.dsh_64.modals.PromoDialog;
import com.obsazo.dsh_64.modals.StreamVideoPopup;
import com.obsazo.dsh_64.widgets.DSHBannerViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The music toggle of the menu and the click sound, the haptic feedback of taps, the rate-this-app prompt
 * after the third launch with its buttons, the subscribe-now promo after two books opened, the video popup of the video
 * banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {
    /**
     * Not read in these tests; setUp keeps what StartHarness.begin returns.
     */
    private BackendServer m_Server;
    /**
     * Set by launch() and replaced on every relaunch(), so tearDown always ends the latest
     * activity.
     */
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        m_Server = StartHarness.begin();
    }

    @After
    public void tearDown() throws Exception {
        // Only the last controller is ended here; relaunch() has already destroyed the earlier
        // ones.
        StartHarness.end(m_Controller);
    }

    @Test
    public void theMusicItemPausesAndResumesTheMusicTheMoreItemClicksAndTapsVibrate() throws Exception {
        launch();
        // Read from AudioManager's private field by reflection: m_AmbientPlayer1 is the menu
        // music, m_AmbientPlayer2 the click sound.
        MediaPlayer music = player("m_AmbientPlayer1");
        assertTrue(music.isPlaying());
        MenuItem toggle = StartHarness.menu(m_Controller.get()).findItem(R.id.menu_item_music_toggle);
        assertEquals(text(LocalizationManager.NAVIGATION_MUSIC_OFF), toggle.getTitle().toString());

        // off: the music pauses where it is, the item now offers to turn it on
        StartHarness.settle(300);
        m_Controller.get().onOptionsItemSelected(toggle);
        assertFalse(music.isPlaying());
        int position = music.getCurrentPosition();
        assertEquals(text(LocalizationManager.NAVIGATION_MUSIC_ON), toggle.getTitle().toString());
        // A further 300 ms with the same position shows the player is really paused, not only
        // reported as stopped.
        StartHarness.settle(300);
        assertEquals(position, music.getCurrentPosition());

        // on again: it goes on from there
        m_Controller.get().onOptionsItemSelected(toggle);
        assertTrue(music.isPlaying());
        // Checked before any time passes: resuming must go on from the paused position, not
        // restart at 0.
        assertEquals(position, music.getCurrentPosition());
        assertEquals(text(LocalizationManager.NAVIGATION_MUSIC_OFF), toggle.getTitle().toString());

        // leaving the app pauses it, coming back plays it again
        m_Controller.pause();
        assertFalse(music.isPlaying());
        m_Controller.resume();
        assertTrue(music.isPlaying());

        // the "more" item plays the click sound
        m_Controller.get().onOptionsItemSelected(StartHarness.menu(m_Controller.get()).findItem(R.id.menu_item_more));
        assertTrue(player("m_AmbientPlayer2").isPlaying());

        // a tap on the HUD's search icon vibrates for 10 ms
        Vibrator vibrator = (Vibrator) m_Controller.get().getSystemService(Context.VIBRATOR_SERVICE);
        // The hud_fake view is the HUD's search icon; its tap must give a 10 ms vibration.
        m_Controller.get().findViewById(R.id.hud_fake).performClick();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(10, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void theThirdLaunchAsksForARatingAndRatingNowOpensTheStoreAndEndsTheQuestion() throws Exception {
        launch();
        assertNoRatePrompt();
        relaunch();
        assertNoRatePrompt();
        relaunch();
        // Also asserts that the prompt is showing and carries the RATE_INTRO_DESC title.
        AlertDialog prompt = ratePrompt();

        // "yes" asks for a rating, "rate now" opens the store's page of the app
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The follow-up dialog comes after the click, so the test waits before reading the latest
        // dialog.
        StartHarness.settle(200);
        AlertDialog enjoy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(LocalizationManager.RATE_ENJOY_TITLE), String.valueOf(shadowOf(enjoy).getTitle()));
        enjoy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHarness.settle(200);
        Intent store = shadowOf(m_Controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertEquals("details", store.getData().getHost());

        // never asked again
        relaunch();
        assertNoRatePrompt();
        relaunch();
        assertNoRatePrompt();
    }

    @Test
    public void notEnjoyingTheAppAndNoThanksEndsTheQuestionWithoutLeavingTheApp() throws Exception {
        launch();
        relaunch();
        relaunch();
        // "no": the question of what to do instead; "no thanks" ends it
        ratePrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartHarness.settle(200);
        AlertDialog notEnjoy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notEnjoy.isShowing());
        assertEquals(text(LocalizationManager.RATE_NOT_ENJOY_TITLE), String.valueOf(shadowOf(notEnjoy).getTitle()));
        // The neutral button is "no thanks"; it must close the dialog without starting any
        // activity.
        notEnjoy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StartHarness.settle(200);
        assertFalse(notEnjoy.isShowing());
        assertNull(shadowOf(m_Controller.get()).getNextStartedActivity());
        relaunch();
        assertNoRatePrompt();
    }

    @Test
    public void theSubscribeNowPromoComesOnceAfterTwoBooksOpened() throws Exception {
        launch();
        // one book opened (as the reader counts it), back on the home: no promo
        SharedPrefHelper.putInt(m_Controller.get(), DSHContentHelper.concatenateKeyUserId(SharedPrefHelper.KEY_BOOK_OPEN_COUNT), 1);
        // The promo check runs in the home's onStart, so a return to the home is needed for the
        // new count to take effect.
        comeBack();
        assertNull(promo());

        // a second book: the promo shows the subscribe-now banner
        SharedPrefHelper.putInt(m_Controller.get(), DSHContentHelper.concatenateKeyUserId(SharedPrefHelper.KEY_BOOK_OPEN_COUNT), 2);
        comeBack();
        PromoDialog promo = promo();
        assertNotNull(promo);
        ImageView image = (ImageView) promo.getView().findViewById(R.id.modal_pr_iv);
        // The banner image loads asynchronously; the test waits up to 10 s for it before tapping.
        assertTrue(StartHarness.waitFor(() -> image.getDrawable() != null, 10_000));

        // a tap on the banner closes the promo and runs its behaviour: the age gate before the shop
        StartHarness.tapShown(image);
        StartHarness.settle(300);
        assertNull(promo());
        DialogFragment gate = find(AgeGateDialog.class);
        assertNotNull(gate);
        gate.dismiss();
        StartHarness.settle(200);

        // shown once: not on the next return
        comeBack();
        assertNull(promo());
    }

    @Test
    public void theVideoBannerPlaysItsVideoWhileTheMusicWaits() throws Exception {
        launch();
        // the banner carousel's video banner, tapped
        assertTrue(StartHarness.waitFor(() -> banners().contains("banner-video"), 10_000));
        DSHBannerViewPager pager = (DSHBannerViewPager) m_Controller.get().findViewById(R.id.carousel_banner_viewpager);
        pager.setCurrentItem(banners().indexOf("banner-video"));
        // A press and release 4 px apart within 50 ms is meant as a tap on the banner, not a
        // swipe.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 104, 50, 0));
        StartHarness.settle(300);

        // the video popup streams the banner's video
        StreamVideoPopup popup = find(StreamVideoPopup.class);
        assertNotNull(popup);
        assertTrue(popup.getDialog().isShowing());
        VideoView video = (VideoView) popup.getView().findViewById(R.id.modal_stream_video_view);
        // The popup's URI must equal the "parameter" of FuseManager's "video-iphone" map.
        assertEquals(FuseManager.getInstance().getMapFrom("video-iphone").get("parameter"), shadowOf(video).getVideoURIString());
        // a tap on the video shows its controls
        StartHarness.tapShown(video);
        assertEquals(View.VISIBLE, popup.getView().findViewById(R.id.modal_stream_cntrls_wrapper).getVisibility());

        // once the stream is ready (the media player's part) the music pauses and the video plays
        MediaPlayer stream = MediaPlayer.create(m_Controller.get(), R.raw.music_background);
        shadowOf(video).getOnPreparedListener().onPrepared(stream);
        assertTrue(stream.isPlaying());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertFalse(player("m_AmbientPlayer1").isPlaying());

        // closed: the music goes on
        popup.getView().findViewById(R.id.modal_stream_close).performClick();
        StartHarness.settle(300);
        assertFalse(popup.isAdded());
        assertTrue(player("m_AmbientPlayer1").isPlaying());
        // Closing the popup must also clear NavigationManager's current dialog.
        assertNull(NavigationManager.getInstance().getCurrentDialog());
    }

    private void launch() throws Exception {
        m_Controller = StartHarness.launch();
        StartHarness.started(m_Controller, 300);
    }

    /** The app closed and started again (a new process on the same data). */
    private void relaunch() throws Exception {
        // The old activity goes through its full teardown before resetProcess, so the next launch
        // starts like a new process on the same saved data.
        m_Controller.pause().stop().destroy();
        StartHarness.resetProcess();
        launch();
    }

    /** Back on the home from another screen (the reader): the home's onStart runs again. */
    private void comeBack() throws InterruptedException {
        // restart() runs onRestart and then onStart, as a return from another screen would.
        m_Controller.pause().stop().restart().resume();
        StartHarness.settle(500);
    }

    private List<String> banners() {
        for (StartHarness.HomeModule module : StartHarness.homeModules(m_Controller.get())) {
            if (module.id.equals("banners")) return module.items;
        }
        // An empty list, not null, so waitFor keeps polling until the home's modules arrive.
        return new ArrayList<>();
    }

    private AlertDialog ratePrompt() {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(text(LocalizationManager.RATE_INTRO_DESC), String.valueOf(shadowOf(prompt).getTitle()));
        return prompt;
    }

    private void assertNoRatePrompt() {
        // Every shown dialog is checked, so a prompt hidden behind a later dialog still fails;
        // dismissed ones do not count.
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && d instanceof AlertDialog
                    && text(LocalizationManager.RATE_INTRO_DESC).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
        }
    }

    private PromoDialog promo() {
        PromoDialog promo = find(PromoDialog.class);
        // A PromoDialog fragment whose dialog is gone or hidden counts as no promo.
        return promo != null && promo.getDialog() != null && promo.getDialog().isShowing() ? promo : null;
    }

    private <T extends Fragment> T find(Class<T> i_Type) {
        for (Fragment f : m_Controller.get().getSupportFragmentManager().getFragments()) {
            if (i_Type.isInstance(f)) return i_Type.cast(f);
        }
        return null;
    }

    private static MediaPlayer player(String i_Field) throws ReflectiveOperationException {
        // The name must match AudioManager's field exactly, or getDeclaredField throws.
        Field field = AudioManager.class.getDeclaredField(i_Field);
        field.setAccessible(true);
        return (MediaPlayer) field.get(AudioManager.getInstance());
    }

    private static String text(String i_Key) {
        // Expected texts come from LocalizationManager, so the assertions hold in any locale.
        return LocalizationManager.getInstance().getLocalizedString(i_Key);
    }
}
