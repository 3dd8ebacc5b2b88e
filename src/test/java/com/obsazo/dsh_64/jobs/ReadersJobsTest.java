/*
 * Robolectric tests that drive MainMenuActivity through its HUD menu, dialogs and the My stats
 * page against a BackendServer stub, checking both the views and the stub's JSON data. setUp
 * starts the harness, each test launches the activity through launchAs or launch (which keeps the
 * controller in m_Controller), and tearDown hands that controller to StartHarness.end. Because the
 * app talks to the server asynchronously, assertions on remote state go through
 * StartHarness.waitFor polling or follow a settle pause. Helpers locate dialogs by tag, popovers
 * in a window's decor view, avatars in an adapter's list and profiles in the stub's "profiles"
 * object under "user-rivera".
 */
package com.obsazo.dsh_64.jobs;

import static com.obsazo.dsh_64.StartHarness.page;
import static com.obsazo.dsh_64.StartHarness.shown;
import static com.obsazo.dsh_64.StartHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.StartHarness;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.adapters.HAvatarAdapter;
import com.obsazo.dsh_64.fragments.MyStatsFragment;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.modals.ChangeReaderAloneDialog;
import com.obsazo.dsh_64.modals.PopoverView;
import com.evtetec.Avatar;
import com.evtetec.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * Readers (change reader, manage readers and their tokens, add/edit/erase a reader, the age gate, change avatar) and
 * my stats (ranks, counters, trophies, achievement info, unseen achievements).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadersJobsTest {
    /**
     * Backend stub returned by begin; tests both read it to check what the app sent and write to
     * it, as the achievement seeding does before a launch.
     */
    private BackendServer m_Server;
    /**
     * Assigned only in launch(); tearDown passes whatever controller the test last launched, and
     * the stats test uses it to pause, save state and resume.
     */
    private ActivityController<MainMenuActivity> m_Controller;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's m_Server is the one returned here.
        m_Server = StartHarness.begin();
    }

    @After
    public void tearDown() throws Exception {
        // Closes down the activity launched through m_Controller after every test, passed or
        // failed.
        StartHarness.end(m_Controller);
    }

    @Test
    public void theReadersOfAFamilyAreChangedManagedAndGivenTokens() throws Exception {
        // launchAs stores the household user before launching, so the HUD opens on the head of
        // household's name.
        MainMenuActivity activity = launchAs("user-rivera");
        assertEquals("Alex", text(activity, R.id.hud_user_name));

        // change reader from the HUD's menu: both readers listed, Mia chosen
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_change_reader));
        // dialog waits up to five seconds for a fragment with this tag, failing the test if none
        // appears.
        DialogFragment change = dialog(activity, "CHANGE_READER");
        RecyclerView readers = change.getView().findViewById(R.id.modal_cr_list);
        // Two rows: the head of household at position 0 and the second reader at 1, whose token
        // text starts at 2.
        assertEquals(2, readers.getChildCount());
        assertEquals("Mia", text(readers.getChildAt(1), R.id.reader_username));
        assertEquals("2", text(readers.getChildAt(1), R.id.reader_user_token));
        readers.getChildAt(1).performClick();
        // The switch of reader is applied after the click, so the pause comes before the current
        // profile and HUD name are read.
        StartHarness.settle(300);
        assertEquals("profile-rivera-mia", RefManager.getInstance().getUserController().GetCurrentUserProfile().getProfileId());
        assertEquals("Mia", text(activity, R.id.hud_user_name));
        // shown returns null once the fragment with this tag is gone, proving the dialog closed
        // itself after the choice.
        assertNull(shown(activity, "CHANGE_READER"));

        // manage readers from the HUD's menu, behind the age gate
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_manage_reader));
        // A birth year of 1980 passes the gate; the last test answers with a child's year and
        // Manage readers never opens.
        StartHarness.answerAgeGate(activity, "1980", 5_000);
        DialogFragment manage = dialog(activity, "MANAGE_READER");
        View root = manage.getView();
        assertEquals("Alex", text(root, R.id.modal_mr_hoh_name));
        // The head of household starts with 8 tokens, the pool the plus and minus buttons draw
        // from.
        assertEquals("8", text(root, R.id.modal_mr_hoh_token));
        TableLayout table = root.findViewById(R.id.modal_mr_table);
        View miaRow = table.getChildAt(0);
        assertEquals("Mia", text(miaRow, R.id.row_user_name));
        // until a first token is given, a popover points at Mia's plus button
        PopoverView tutorial = popover((ViewGroup) manage.getDialog().getWindow().getDecorView());
        assertNotNull(tutorial);
        assertTrue(text(tutorial, R.id.popup_info_text).contains("Mia"));

        // two tokens to Mia, one back: the server's balances follow, the head of household's count refreshes
        miaRow.findViewById(R.id.row_user_btn_plus).performClick();
        miaRow.findViewById(R.id.row_user_btn_plus).performClick();
        miaRow.findViewById(R.id.row_user_btn_minus).performClick();
        // Worked numbers: the row started at 2, plus two and minus one gives 3; the head goes from
        // 8 to 6 and back to 7.
        assertEquals("3", text(miaRow, R.id.row_user_token));
        // The transfers reach the server after the clicks return, so this polls the stub's credits
        // until both balances match.
        assertTrue(StartHarness.waitFor(() -> credits("profile-rivera-mia") == 3 && credits("profile-rivera-alex") == 7, 5_000));
        // The head's token label refreshes only after the server replies, hence a second poll on
        // the view.
        assertTrue(StartHarness.waitFor(() -> "7".equals(text(root, R.id.modal_mr_hoh_token)), 5_000));
        // The app's own profile cache must carry the same balance as the server.
        assertEquals(3, RefManager.getInstance().getUserController().GetUserProfile("profile-rivera-mia").getCredits());

        // continue: the HUD shows the current reader's new balance
        root.findViewById(R.id.modal_mr_continue).performClick();
        StartHarness.settle(300);
        assertNull(shown(activity, "MANAGE_READER"));
        // The HUD reflects the current reader, who was switched to the second reader earlier in
        // this test.
        assertEquals("3", ((TextView) activity.findViewById(R.id.hud_user_tokens)).getText().toString());
    }

    @Test
    public void aReaderIsAddedEditedAndErased() throws Exception {
        MainMenuActivity activity = launchAs("user-rivera");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_manage_reader));
        StartHarness.answerAgeGate(activity, "1980", 5_000);

        // add: name, gender, month and year of birth, avatar
        dialog(activity, "MANAGE_READER").getView().findViewById(R.id.modal_mr_addreader).performClick();
        View form = dialog(activity, "ADD_EDIT_READER").getView();
        // A new reader has nothing to erase, so the erase button is gone in add mode.
        assertEquals(View.GONE, form.findViewById(R.id.modal_aer_erase).getVisibility());
        // no name: the name's label turns red, nothing is sent
        form.findViewById(R.id.modal_aer_save).performClick();
        StartHarness.settle(300);
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.modal_aer_tw_name)).getCurrentTextColor());
        // The household's server array still holds its two profiles, proving the empty form sent
        // no request.
        assertEquals(2, m_Server.object("profiles").getJSONArray("user-rivera").length());
        ((EditText) form.findViewById(R.id.modal_aer_edt_name)).setText("Sam");
        ((Spinner) form.findViewById(R.id.modal_aer_spinner_gender)).setSelection(0);
        ((Spinner) form.findViewById(R.id.modal_aer_spinner_month)).setSelection(2);
        ((Spinner) form.findViewById(R.id.modal_aer_spinner_year)).setSelection(6);
        // Spinner positions map to stored values per the asserts below: gender position 0 is
        // stored as 1, month position 2 as "03", year position 6 as the current year minus 6.
        chooseAvatar(form.findViewById(R.id.modal_aer_list), "frog");
        form.findViewById(R.id.modal_aer_save).performClick();

        // the server holds the new reader; Manage readers comes back with its row
        View manage = dialog(activity, "MANAGE_READER").getView();
        JSONObject sam = serverProfile("firstName", "Sam");
        assertNotNull(sam);
        // The expected year follows the clock, e.g. if it is 2030 the birth date is "03/01/2024",
        // the day always 01.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 6;
        assertEquals("03/01/" + year, sam.getString("dob"));
        assertEquals(1, sam.getInt("gender"));
        assertEquals("frog", sam.getString("avatarId"));
        // The controller now holds three profiles: the head and two readers.
        assertEquals(3, RefManager.getInstance().getUserController().GetUserProfiles().size());
        TableLayout table = manage.findViewById(R.id.modal_mr_table);
        // The table lists readers only, not the head of household, so two rows for three profiles.
        assertEquals(2, table.getChildCount());
        assertEquals("Sam", text(table.getChildAt(1), R.id.row_user_name));

        // edit Mia: the form shows what she is, the new name reaches the server, the rest stays
        table.getChildAt(0).findViewById(R.id.row_user_img).performClick();
        form = dialog(activity, "ADD_EDIT_READER").getView();
        EditText name = form.findViewById(R.id.modal_aer_edt_name);
        assertEquals("Mia", name.getText().toString());
        assertEquals(1, ((Spinner) form.findViewById(R.id.modal_aer_spinner_gender)).getSelectedItemPosition());
        // Month position 3 matches the "04" in her stored birth date, and the year spinner shows
        // "2011".
        assertEquals(3, ((Spinner) form.findViewById(R.id.modal_aer_spinner_month)).getSelectedItemPosition());
        assertEquals("2011", ((Spinner) form.findViewById(R.id.modal_aer_spinner_year)).getSelectedItem());
        name.setText("Mia Rose");
        form.findViewById(R.id.modal_aer_save).performClick();
        manage = dialog(activity, "MANAGE_READER").getView();
        assertEquals("Mia Rose", serverProfile("profileId", "profile-rivera-mia").getString("firstName"));
        assertEquals("04/01/2011", serverProfile("profileId", "profile-rivera-mia").getString("dob"));
        // Only the name was changed, so birth date and avatar must come back unchanged from the
        // server.
        assertEquals("fox", serverProfile("profileId", "profile-rivera-mia").getString("avatarId"));
        table = manage.findViewById(R.id.modal_mr_table);
        assertEquals("Mia Rose", text(table.getChildAt(0), R.id.row_user_name));

        // erase Sam, confirmed
        table.getChildAt(1).findViewById(R.id.row_user_img).performClick();
        dialog(activity, "ADD_EDIT_READER").getView().findViewById(R.id.modal_aer_erase).performClick();
        // Erasing asks for confirmation first; the profile leaves the server only after the yes
        // button.
        dialog(activity, "CONFIRM").getView().findViewById(R.id.modal_confirm_yes).performClick();
        manage = dialog(activity, "MANAGE_READER").getView();
        assertNull(serverProfile("firstName", "Sam"));
        assertEquals(2, RefManager.getInstance().getUserController().GetUserProfiles().size());
        // One reader row remains once the added reader is erased.
        assertEquals(1, ((TableLayout) manage.findViewById(R.id.modal_mr_table)).getChildCount());

        // edit Mia again, her year of birth back on its hint: the month alone makes no birth date
        ((TableLayout) manage.findViewById(R.id.modal_mr_table)).getChildAt(0).findViewById(R.id.row_user_img).performClick();
        form = dialog(activity, "ADD_EDIT_READER").getView();
        Spinner years = form.findViewById(R.id.modal_aer_spinner_year);
        // Position getCount() is one past the last listed year, the hint; with no year, the month
        // alone cannot form a date.
        years.setSelection(years.getCount());
        form.findViewById(R.id.modal_aer_save).performClick();
        // Waiting for Manage readers to come back ensures the save has been handled before the
        // server's profile is read.
        dialog(activity, "MANAGE_READER");
        // The saved birth date becomes the empty string rather than keeping the old year.
        assertEquals("", serverProfile("profileId", "profile-rivera-mia").getString("dob"));
    }

    @Test
    public void myStatsShowTheReadersRankCountersAndTrophiesAndItsUnseenAchievement() throws Exception {
        // besides her first book, Mia has read on three days: a second achievement she has not seen
        m_Server.object("achievementProgress").getJSONObject("profile-rivera-mia").put("reading-habit", new JSONObject()
                .put("completionDate", "2016-01-12T17:00:00Z").put("seen", false).put("steps", new JSONObject().put("reading-habit-1", "2016-01-12T17:00:00Z")));
        MainMenuActivity activity = launchAs("user-rivera");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_change_reader));
        ((RecyclerView) dialog(activity, "CHANGE_READER").getView().findViewById(R.id.modal_cr_list)).getChildAt(1).performClick();

        // My stats from the HUD's avatar: Mia's unseen achievements show one after the other when the page opens
        activity.findViewById(R.id.hud_avatar).performClick();
        DialogFragment unseen = dialog(activity, "ACHIEVEMENT");
        assertEquals("First Book", text(unseen.getView(), R.id.modal_ach_rank_title));
        // another window covers the app and goes: the saved state, the dialog's with it, can be written out
        Bundle state = new Bundle();
        // Pausing and saving state captures the open achievement dialog in the bundle.
        m_Controller.pause().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel throws if anything in the bundle cannot be parcelled, so this checks
        // the dialog's saved state.
        state.writeToParcel(parcel, 0);
        // Returns the parcel to Android's pool; only the write mattered.
        parcel.recycle();
        m_Controller.resume();
        View page = page(activity, MyStatsFragment.class).getView();
        // The page shows the reader's rank and the next one, her star count and the book, day and
        // page counters.
        assertEquals("Little Reader", text(page, R.id.stats_current_rank_value));
        assertEquals("Page Turner", text(page, R.id.stats_next_rank_title_value));
        assertEquals("3", text(page, R.id.stats_star_text));
        assertEquals("1", text(page, R.id.stats_book_count));
        assertEquals("1", text(page, R.id.stats_day_count));
        assertEquals("3", text(page, R.id.stats_page_count));

        // each one closed is seen on the server, and the next follows
        unseen.getView().findViewById(R.id.modal_ach_button).performClick();
        // Both dialogs share the tag, so the wait demands a different instance than the one just
        // closed.
        assertTrue(StartHarness.waitFor(() -> shown(activity, "ACHIEVEMENT") != null && shown(activity, "ACHIEVEMENT") != unseen, 5_000));
        DialogFragment next = shown(activity, "ACHIEVEMENT");
        assertEquals("Reading Habit", text(next.getView(), R.id.modal_ach_rank_title));
        next.getView().findViewById(R.id.modal_ach_button).performClick();
        // Closing each dialog marks its achievement seen on the server; both flags must flip.
        assertTrue(StartHarness.waitFor(() -> seen("profile-rivera-mia", "first-book") && seen("profile-rivera-mia", "reading-habit"), 5_000));
        StartHarness.settle(500);
        // No third unseen achievement exists, so after a settle no achievement dialog remains.
        assertNull(shown(activity, "ACHIEVEMENT"));

        // the trophies: every achievement, the completed one opaque
        RecyclerView trophies = page.findViewById(R.id.stats_trophies_list);
        // The trophy list has one item per achievement the server defines, completed or not.
        assertEquals(m_Server.array("achievements").length(), trophies.getAdapter().getItemCount());
        View firstBook = trophies.findViewHolderForAdapterPosition(0).itemView;
        View bookworm = trophies.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bookworm", text(bookworm, R.id.trophy_title));
        // Completed trophies are fully opaque and others at half alpha; the zero delta demands
        // exact values.
        assertEquals(1.0f, firstBook.findViewById(R.id.trophy_image).getAlpha(), 0f);
        assertEquals(0.5f, bookworm.findViewById(R.id.trophy_image).getAlpha(), 0f);
        // each trophy's picture comes from the CDN in place of the placeholder; Mia's fox is the page's hero
        assertTrue(StartHarness.waitFor(() -> shows(firstBook.findViewById(R.id.trophy_image), "achievements/first-book/assets/trophy-xhdpi.png"), 5_000));
        assertTrue(StartHarness.waitFor(() -> shows(page.findViewById(R.id.stats_avatar_icon), "avatars/fox/assets/hero.png"), 5_000));

        // a tap on a trophy: its description and progress in a popover over the page
        bookworm.performClick();
        // The trophy popover is attached to the activity's window, unlike the dialog tutorial
        // earlier.
        PopoverView popover = popover((ViewGroup) activity.getWindow().getDecorView());
        assertNotNull(popover);
        assertEquals("Bookworm", text(popover, R.id.popup_ach_name));
        assertEquals("Read 5 different books.", text(popover, R.id.popup_ach_desc));
        // Progress reads completed over required: one book read of the five this achievement
        // needs.
        assertEquals("1/5", text(popover, R.id.popup_ach_progression));
    }

    @Test
    public void theReaderChangesItsAvatarFromMyStats() throws Exception {
        MainMenuActivity activity = launchAs("user-rivera");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_my_stats));
        View page = page(activity, MyStatsFragment.class).getView();
        page.findViewById(R.id.stats_edit_iv).performClick();
        View picker = dialog(activity, "CHANGE_AVATAR").getView();
        RecyclerView avatars = picker.findViewById(R.id.modal_ca_list);
        // The picker preselects the avatar the head of household already uses.
        assertEquals("owl", ((HAvatarAdapter) avatars.getAdapter()).getSelectedId());

        // saving the avatar in use changes nothing
        picker.findViewById(R.id.modal_ca_save).performClick();
        StartHarness.settle(300);
        // Saving an unchanged avatar keeps the dialog open instead of sending anything.
        assertNotNull(shown(activity, "CHANGE_AVATAR"));

        // the whale: on the server, then the page shows its hero and the dialog closes
        chooseAvatar(avatars, "whale");
        picker.findViewById(R.id.modal_ca_save).performClick();
        // The picker closes after the change goes through, so the wait precedes the server and
        // profile checks.
        assertTrue(StartHarness.waitFor(() -> shown(activity, "CHANGE_AVATAR") == null, 5_000));
        assertEquals("whale", serverProfile("profileId", "profile-rivera-alex").getString("avatarId"));
        assertEquals("whale", RefManager.getInstance().getUserController().GetCurrentUserProfile().getAvatarId());
        assertTrue(StartHarness.waitFor(() -> shows(page.findViewById(R.id.stats_avatar_icon), "avatars/whale/assets/hero.png"), 5_000));
        // The HUD shows the avatar's avatar.jpg while the stats page shows its hero.png; both must
        // follow the change.
        assertTrue(StartHarness.waitFor(() -> shows((ImageView) activity.findViewById(R.id.hud_avatar), "avatars/whale/assets/avatar.jpg"), 5_000));
    }

    @Test
    public void aSingleReaderSeesItselfAloneAndAChildsBirthYearKeepsManageReadersClosed() throws Exception {
        // Launches without storing a household user first; the asserts only rely on the current
        // profile whatever it is.
        MainMenuActivity activity = launch();
        UserProfile reader = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_change_reader));
        DialogFragment alone = dialog(activity, "CHANGE_READER");
        // With one reader the change-reader dialog is the alone variant, showing that reader's own
        // tokens and stars.
        assertTrue(alone instanceof ChangeReaderAloneDialog);
        assertEquals(String.valueOf(reader.getCredits()), text(alone.getView(), R.id.reader_user_token));
        assertEquals(String.valueOf(reader.getStars()), text(alone.getView(), R.id.reader_user_stars));

        // a child of 12 is turned away: the gate closes, Manage readers stays closed
        alone.getView().findViewById(R.id.modal_cr_button).performClick();
        // A birth year twelve years back fails the gate, unlike 1980 in the first test.
        StartHarness.answerAgeGate(activity, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 12), 5_000);
        // The gate must close by itself, and after a settle Manage readers must still not be
        // shown.
        assertTrue(StartHarness.waitFor(() -> shown(activity, "AGE_GATE") == null, 5_000));
        StartHarness.settle(300);
        assertNull(shown(activity, "MANAGE_READER"));
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** The app's store holds this user of the stand-in (a launch after its sign-in); launched, initialization ended. */
    private MainMenuActivity launchAs(String i_UserId) throws Exception {
        // Puts the user in the app's store before launch, so startup acts as a launch after
        // sign-in.
        StartHarness.storeUser(m_Server, i_UserId);
        return launch();
    }

    private MainMenuActivity launch() throws Exception {
        m_Controller = StartHarness.launch();
        // started waits for the activity to finish initializing, using 500 as its timing argument.
        return StartHarness.started(m_Controller, 500);
    }

    private static DialogFragment dialog(MainMenuActivity i_Activity, String i_Tag) throws InterruptedException {
        // Every dialog lookup in these tests shares this five-second timeout.
        return StartHarness.dialog(i_Activity, i_Tag, 5_000);
    }

    /** The popover shown over this window's content, null when none. */
    private static PopoverView popover(ViewGroup i_Decor) {
        // Scans children from the last one backward, so the most recently added popover is
        // returned when several exist.
        for (int i = i_Decor.getChildCount() - 1; i >= 0; i--) if (i_Decor.getChildAt(i) instanceof PopoverView) return (PopoverView) i_Decor.getChildAt(i);
        return null;
    }

    /** Whether the ImageView shows the picture of this CDN file of the stand-in. */
    private static boolean shows(ImageView i_View, String i_CdnPath) {
        // The expected bitmap is decoded from the stub's data folder under "cdn/", the same path
        // the app downloads from.
        Bitmap expected = BitmapFactory.decodeFile(new File(BackendServer.DATA, "cdn/" + i_CdnPath).getPath());
        // Returns false until the view holds a BitmapDrawable, so a placeholder of another
        // drawable type never matches; sameAs compares size, config and pixels.
        return i_View.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) i_View.getDrawable()).getBitmap().sameAs(expected);
    }

    private boolean seen(String i_ProfileId, String i_AchievementId) {
        // optBoolean yields false when the seen key is absent, so a missing flag counts as unseen.
        return m_Server.object("achievementProgress").optJSONObject(i_ProfileId).optJSONObject(i_AchievementId).optBoolean("seen");
    }

    /** Taps the avatar with this id in an avatar list. */
    private static void chooseAvatar(RecyclerView list, String i_AvatarId) throws InterruptedException {
        // Searches the adapter's own avatar list by id; an absent id runs past the end and get
        // throws.
        List<Avatar> avatars = ((HAvatarAdapter) list.getAdapter()).getAvatarList();
        int position = 0;
        while (!avatars.get(position).getId().equals(i_AvatarId)) position++;
        // Scrolling binds the item's view holder, which findViewHolderForAdapterPosition would
        // otherwise return as null for an off-screen position.
        list.scrollToPosition(position);
        StartHarness.settle(200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click must have made the adapter select this avatar, or later saves would use the
        // old one.
        assertEquals(i_AvatarId, ((HAvatarAdapter) list.getAdapter()).getSelectedId());
    }

    private int credits(String i_ProfileId) {
        try {
            // Checked JSON exceptions are wrapped so this can run inside the waitFor lambdas,
            // which take no throwing code.
            return serverProfile("profileId", i_ProfileId).getInt("credits");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's profile of the Riveras with this value, null when none. */
    private JSONObject serverProfile(String i_Key, String i_Value) throws Exception {
        // Only the profiles stored under the "user-rivera" household are searched.
        JSONArray profiles = m_Server.object("profiles").getJSONArray("user-rivera");
        for (int i = 0; i < profiles.length(); i++) {
            // getString throws if a profile lacks the key, and the first profile whose value
            // matches is returned.
            if (profiles.getJSONObject(i).getString(i_Key).equals(i_Value)) return profiles.getJSONObject(i);
        }
        return null;
    }
}
