/*
 * Runs the app's main screen. It builds the action bar HUD (avatar, name, rank, tokens, stars,
 * search and overflow menu), starts the shared managers and reacts to app-wide notifications from
 * ContentManager. onCreate relaunches the app when the stored locale differs from the current one.
 * Otherwise it wires the singletons, pushes MainScreenFragment and prepares a layout factory that
 * onCreateView applies to overflow menu item views. onCreateOptionsMenu rebuilds the HUD every
 * time the menu is created, and refreshHUD and refreshUI repaint it from the current profile and
 * primary color, invalidating the menu when the HUD views are not built yet. Because the activity
 * listens for notifications only between onResume and onPause, notify chains the login, merge,
 * profile-sync and reward steps only while the screen is resumed.
 */
package com.obsazo.dsh_64.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.fragments.GridBooksFragment;
import com.obsazo.dsh_64.fragments.MainScreenFragment;
import com.obsazo.dsh_64.fragments.MyStatsFragment;
import com.obsazo.dsh_64.fragments.ShopFragment;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHProfileHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.obsazo.dsh_64.inappbilling.IabHelper;
import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.ConnectionManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DMOManager;
import com.obsazo.dsh_64.managers.DownloadManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.InitializationManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.modals.PopoverView;
import com.obsazo.dsh_64.modals.PromoDialog;
import com.obsazo.dsh_64.modals.RegistrationRewardsDialog;
import com.obsazo.dsh_64.modals.UnlockSliderPagerPopup;
import com.obsazo.dsh_64.util.PropertyReader;
import com.obsazo.dsh_64.widgets.CircularImageView;
import com.evtetec.Book;
import com.evtetec.RewardItem;
import com.evtetec.RewardItemBundle;
import com.evtetec.User;
import com.evtetec.UserProfile;
import com.evtetec.id.android.DIDGuest;
import com.fusepowered.FuseSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is also the ContentManager notification listener and the click listener for the HUD
 * avatar and the search loupe image, so both roles depend on fields set in onCreate and
 * onCreateOptionsMenu.
 */
public class MainMenuActivity extends AppCompatActivity
        implements ContentManager.NotificationListener, View.OnClickListener
{
    /**
     * Callback pair a shop screen registers through registerShopListener so that onActivityResult
     * can hand it purchase results; only one listener is held, and a new registration replaces the
     * previous one.
     */
    public interface ShopListener
    {
        /**
         * Receives activity results that the billing helper did not consume, before the activity's
         * own super handling runs.
         */
        void onResult(int requestCode, int resultCode, Intent data);
        /**
         * Must return a non-null helper while the listener is registered, because onActivityResult
         * calls handleActivityResult on it directly.
         */
        IabHelper getIABHelper();
    }

    /**
     * Static, so every instance shares it; loadProperties overwrites it with the CFBundleVersion
     * entry of app.properties whenever that entry does not read as the text "null", so this
     * literal only holds until the first non-menu view is inflated.
     */
    public static String CURRENT_BUILD_VERSION = "202101";

    public final String TAG = getClass().getName();
    /**
     * Reapplied by the listener set in onCreateView: the navigation bar is hidden, content lays
     * out beneath it, and sticky immersive mode shows the bars only briefly after a swipe.
     */
    private final int UI_VISIBILITY = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                                      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                                      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    // Globals
    private ActionBar m_ActionBar;

    // View Pointers
    private ImageView                   m_Separator;
    /**
     * The HUD views below are looked up inside the custom action bar view inflated in
     * onCreateOptionsMenu, so they are null until the first menu creation and are replaced each
     * time the menu is rebuilt.
     */
    private CircularImageView           m_UserAvatar;
    private TextView                    m_UserName;
    private TextView                    m_UserRank;
    private TextView                    m_UserTokens;
    private TextView                    m_UserStars;
    /**
     * Menu last passed to onCreateOptionsMenu; the loupe click in onClick hides all of its items
     * while search is open.
     */
    private Menu                        m_Menu;
    /**
     * Overflow item whose icon refreshHUD tints with the primary color.
     */
    private MenuItem                    m_MoreItem;
    /**
     * Root background of the screen, painted with the primary color in onCreate and again in
     * refreshUI.
     */
    private LinearLayout                m_ContainerBackground;

    /**
     * Maps a primary color string to its logo drawable. Keys are matched exactly, case included,
     * so "#3BA0CD" would miss the "#3ba0cd" entry and getLogoForColor would return the "default"
     * logo.
     */
    private HashMap<String, Integer>    m_LogoArray;


    // Search View
    private SearchView  m_SearchView;
    /**
     * HUD image that works as a search button: clicking it goes through onClick and expands
     * m_SearchView.
     */
    private ImageView   m_LoupeIv;

    // ToggleMusic
    private MenuItem    m_ToggleMusicItem;

    // Shop helper
    private ShopListener                m_ShopListener;

    /** Whether the overflow menu is open **/
    private boolean                     m_isOverflowOpen    = false;

    /** Whether the register item background has been applied **/
    private boolean                     m_hasBeenInstantiated = false;

    /**
     * Set the first time onStart gets past the inactive-account check, so the change-reader modal
     * is offered at most once per activity instance even though onStart runs on every return to
     * the foreground.
     */
    private boolean                     m_hasSelectedReader = false;

    /** Counts the menu item views inflated since the overflow was last closed **/
    private int                         m_Counter           = 0;

    /**
     * Pending reward display, built when notification 305 arrives and run when 910 arrives; it
     * clears itself after running, so a later 910 shows nothing unless another 305 has come first.
     */
    private Runnable                    m_RewardCallback;

    /**
     * Created at the end of onCreate and consulted by onCreateView only for overflow menu item
     * views; it stays null when onCreate takes the locale-relaunch path.
     */
    private LayoutInflaterFactory       m_LayoutFactory;

    /**
     * Set when notification 901 reports a guest user that blocks the merge; while it is true,
     * reward bundles from 305 are ignored. The other two 901 outcomes clear it.
     */
    private boolean                     m_hasMergeError     = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ModalManager keeps a direct reference to the host activity, so the most recently created
        // instance becomes the host for modals.
        ModalManager.getInstance().m_Activity = this;
        getApplication().setTheme(R.style.DisneyIDTheme);

        // Locale change
        String _currentLocale = getResources().getConfiguration().locale.toString();
        // The previous locale is read before the current one is stored; an empty stored value, as
        // on a first launch, never triggers the relaunch below.
        String _oldLocale = SharedPrefHelper.getString(this, "key_current_locale", "");

        // Stored before the comparison, so the relaunched process finds matching values and takes
        // the normal setup path.
        SharedPrefHelper.putString(this, "key_current_locale", _currentLocale);

        // Example: stored "en_US" and current "fr_FR" start the launch intent and then end the
        // process with System.exit(0). The rest of onCreate never runs, so fields such as
        // m_ActionBar and m_LayoutFactory stay unset in this instance.
        if (!_oldLocale.isEmpty() && !_currentLocale.contentEquals(_oldLocale))
        {
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

            // CLEAR_TOP removes any activities above an existing instance of the launch activity
            // in its task.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(mStartActivity);

            System.exit(0);
        }
        else
        {
            setContentView(R.layout.activity_mainscreen);

            // Globals
            m_ContainerBackground = (LinearLayout) findViewById(R.id.main_container_background);
            // The theme must provide a support action bar, because the calls below use it without
            // a check and NavigationManager receives it.
            m_ActionBar = getSupportActionBar();
            m_ActionBar.setDisplayShowTitleEnabled(false);
            m_ActionBar.setDisplayShowHomeEnabled(true);
            m_ActionBar.setDisplayUseLogoEnabled(true);

            // The table is filled before setupLogo runs below, because getLogoForColor reads it.
            m_LogoArray = new HashMap<>();

            m_LogoArray.put("default", R.drawable.logo_1c3c8e);

            m_LogoArray.put("#1c3c8c", R.drawable.logo_1c3c8e);
            m_LogoArray.put("#3ba0cd", R.drawable.logo_3baocd);
            m_LogoArray.put("#6b0e09", R.drawable.logo_6b0e09);
            m_LogoArray.put("#8d5a9d", R.drawable.logo_8d5a9d);
            m_LogoArray.put("#0068ad", R.drawable.logo_0068ad);
            m_LogoArray.put("#91ad2a", R.drawable.logo_91ad2a);
            m_LogoArray.put("#588f25", R.drawable.logo_588f25);
            m_LogoArray.put("#888abd", R.drawable.logo_888abd);
            m_LogoArray.put("#228451", R.drawable.logo_228451);
            m_LogoArray.put("#723393", R.drawable.logo_723393);
            m_LogoArray.put("#ad2323", R.drawable.logo_ad2323);
            m_LogoArray.put("#e86c00", R.drawable.logo_e86c00);

            // Singletons init
            RefManager.getInstance().setCurrentActivity(this);
            AlertManager.getInstance().setCurrentActivity(this);
            ConnectionManager.getInstance().init(this);
            NavigationManager.getInstance().init(this, m_ActionBar);

            // Connection test
            ConnectionManager.getInstance().setThreshold(3);

            // DID Initialization
            RefManager.getInstance().launchOneId(this);

            // Fuse
            FuseManager.getInstance().startSession(this);

            // Content Manager
            ContentManager.CURRENT_ORIENTATION = getResources().getConfiguration().orientation;


            // Depends on CURRENT_ORIENTATION having been set just above.
            setupLogo();

            // Main fragment
            getSupportFragmentManager().popBackStack();
            FragmentTransaction _ft = getSupportFragmentManager().beginTransaction();
            _ft.add(R.id.main_container, new MainScreenFragment());
            _ft.addToBackStack(null);
            _ft.commit();

            DSHContentHelper.logHeap();

            // Logging only; nothing below depends on the outcome of these checks.
            if (RefManager.getInstance().getUserController() != null)
            {
                if (RefManager.getInstance().getUserController().GetCurrentUser() != null)
                {
                    Log.v(TAG, "Current user id: " + RefManager.getInstance().getUserController().GetCurrentUser().getUserId());
                }
                else
                    Log.v(TAG, "Current user is null!");
            }
            else
                Log.v(TAG, "User controller is null!");

            // Reading user's location
            LocalizationManager.getInstance().syncGeolocate();

            // Sound Ambient
            AudioManager.getInstance().Init(this);

            // The primary color must be a string Color.parseColor accepts, such as "#1c3c8c"; any
            // other text makes parseColor throw IllegalArgumentException.
            m_ContainerBackground.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

            // Highlights every 11th overflow menu item view for guests
            m_LayoutFactory = new LayoutInflaterFactory()
            {
                @Override
                public View onCreateView(final View parent, String name, Context context, AttributeSet attrs)
                {
                    // Logged-in users always get null, so the framework inflates their menu item
                    // views normally and none is highlighted.
                    if ( DSHProfileHelper.isLoggedIn() )
                    {
                        return null;
                    }

                    // Once the highlighted view's background has been applied during the current
                    // open overflow, later item views pass through untouched until onPanelClosed
                    // resets the flags.
                    if ( m_isOverflowOpen && m_hasBeenInstantiated )
                    {
                        return null;
                    }

                    // Example: the first ten item views counted here return null, and the eleventh
                    // is built below. m_Counter resets only in onPanelClosed, so it keeps counting
                    // at twelve and on until the flags above stop the factory.
                    m_Counter++;

                    LayoutInflater li;
                    if ( m_Counter % 11 == 0 )
                    {
                        try
                        {
                            li = LayoutInflater.from(context);

                            // createView with a null prefix needs a fully qualified class name,
                            // which holds because onCreateView calls in only with the
                            // ListMenuItemView class name.
                            final View view = li.createView(name, null, attrs);

                            // The background is applied in a Runnable posted to this thread's
                            // Looper, so it runs after inflation has returned; the flag that
                            // blocks further highlighting is set in the same step.
                            new Handler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    view.setBackgroundResource(R.drawable.icon_dropdown_register);
                                    m_hasBeenInstantiated = true;
                                }
                            });

                            return view;
                        }
                        catch (InflateException e) {}
                        catch (ClassNotFoundException e) {}

                        return null;
                    }

                    return null;

                }
            };
        }
    }

    /**
     * Called for every view the activity's inflater creates. Support library overflow item views
     * are built here and passed through m_LayoutFactory. Every other view reloads app.properties,
     * reapplies the immersive flags and their listener, and is delegated to the three-argument
     * super method.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        View result = null;

        if ( name.contains("android.support.v7.view.menu.ListMenuItemView") )
        {
            LayoutInflater li;
            li = LayoutInflater.from(context);
            try
            {
                result = li.createView(name, null, attrs);
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }

            // When the factory exists its answer replaces the view just built, so a null from the
            // factory is returned and the framework inflates the item itself. When createView
            // failed, result stays null and the general path below runs instead.
            if ( result != null )
            {
                if ( m_LayoutFactory != null )
                    result = m_LayoutFactory.onCreateView(parent, name, context, attrs);

                return result;
            }
        }

        // Runs for each non-menu view inflated, so CURRENT_BUILD_VERSION is read again from
        // app.properties every time.
        loadProperties(context);

        // Immersive navigation
        getWindow().getDecorView().setSystemUiVisibility(UI_VISIBILITY);
        // Restores the flags whenever the system changes UI visibility, keeping the navigation bar
        // hidden; each call replaces the listener set by the previous one.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        getWindow().getDecorView().setSystemUiVisibility(UI_VISIBILITY);
                    }
                });

        result = super.onCreateView(name, context, attrs);

        return result;
    }


    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Read by the layout factory to decide whether the highlight may still be applied.
        m_isOverflowOpen = true;

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Resetting m_Counter and both flags here makes the next overflow opening count item views
     * from zero and allows a new highlighted view.
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu)
    {
        VibrationManager.vibrate();
        super.onPanelClosed(featureId, menu);
        m_Counter = 0;
        m_isOverflowOpen = false;
        m_hasBeenInstantiated = false;
    }

    /**
     * Runs on the first menu creation and again after every invalidateOptionsMenu call, coming
     * from refreshUI, notification 3001, or refreshHUD when the HUD views are missing. The custom
     * HUD view and every view field below are rebuilt each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only the online menu has its shop, reader-management, code and help items titled and
        // colored here. The stats, change-reader, music and more items found after this branch are
        // used without a check, so both menu resources must define them.
        if ( ContentManager.OFFLINE_MODE )
        {
            getMenuInflater().inflate(R.menu.layout_appbar_offline, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.layout_appbar, menu);

            MenuItem _shopMenuItem = menu.findItem( R.id.menu_item_shop );
            _shopMenuItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_SHOP));
            setMenuItemColor(_shopMenuItem);

            MenuItem _anageReaderMenuItem = menu.findItem( R.id.menu_item_manage_reader );
            _anageReaderMenuItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_MANAGE_READERS));
            setMenuItemColor(_anageReaderMenuItem);

            MenuItem _redeemCodesMenuItem = menu.findItem( R.id.menu_item_redeem_codes );
            _redeemCodesMenuItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_REDEEM_CODE));
            setMenuItemColor(_redeemCodesMenuItem);

            MenuItem _myCodesMenuItem = menu.findItem( R.id.menu_item_my_codes );
            _myCodesMenuItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_MY_CODES));
            setMenuItemColor(_myCodesMenuItem);

            MenuItem _helpMenuItem = menu.findItem( R.id.menu_item_help );
            _helpMenuItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_HELP_SERVICES));
            setMenuItemColor(_helpMenuItem);
        }


        m_Menu = menu;

        // The custom view sits at the right end of the action bar, vertically centered and sized
        // to its content.
        ActionBar.LayoutParams lp       = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        View customNav                  = LayoutInflater.from(this).inflate(R.layout.hud_user_profile, null);
        m_ActionBar.setCustomView(customNav, lp);
        m_ActionBar.setDisplayShowCustomEnabled(true);

        // View Pointers
        m_Separator                     = (ImageView) customNav.findViewById(R.id.hud_separator);
        m_UserAvatar                    = (CircularImageView) customNav.findViewById(R.id.hud_avatar);
        m_UserName                      = (TextView) customNav.findViewById(R.id.hud_user_name);
        m_UserRank                      = (TextView) customNav.findViewById(R.id.hud_user_rank);
        m_UserTokens                    = (TextView) customNav.findViewById(R.id.hud_user_tokens);
        m_UserStars                     = (TextView) customNav.findViewById(R.id.hud_user_stars);
        m_LoupeIv                       = (ImageView) customNav.findViewById(R.id.hud_fake);

        // The loupe and the avatar both route to onClick, which switches on the view id.
        m_LoupeIv.setOnClickListener(this);

        // Fetching logos
        final ImageView _tokenView = (ImageView) customNav.findViewById(R.id.hud_token_logo);
        final ImageView _starView = (ImageView) customNav.findViewById(R.id.hud_star_logo);

        // Apply fonts
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_UserName, this);
        DSHStyleHelper.applyMatterhornTo(m_UserRank, this);
        DSHStyleHelper.applyMatterhornTo(m_UserTokens, this);
        DSHStyleHelper.applyMatterhornTo(m_UserStars, this);

        // User infos
        m_UserName.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_UserTokens.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_UserStars.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        m_UserAvatar.setOnClickListener(this);

        // My Stats
        MenuItem _myStatsMenuItem = menu.findItem( R.id.menu_item_my_stats );
        _myStatsMenuItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_STATISTICS));
        setMenuItemColor(_myStatsMenuItem);

        // Change Reader
        MenuItem _changeReaderMenuItem = menu.findItem( R.id.menu_item_change_reader );
        _changeReaderMenuItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_CHANGE_READER));
        setMenuItemColor(_changeReaderMenuItem);

        // Search definitions
        SearchManager _searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        m_SearchView = (SearchView) customNav.findViewById(R.id.hud_search);
        // Uses the searchable configuration declared for this activity's component; submissions
        // are handled by the listener below instead.
        m_SearchView.setSearchableInfo(_searchManager.getSearchableInfo(getComponentName()));
        m_SearchView.setQueryHint(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_BAR_PLACEHOLDER));
        m_SearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // The loading indicator stays up until notification 701 delivers the results and
                // stops it.
                ModalManager.getInstance().startLoading();

                // Results come back through notification 701, which opens the search result grid.
                RefManager.getInstance().getBookController().SearchBook(s);

                // Undoes what the search click listener hid: the menu items, the HUD texts and
                // both logo icons.
                setItemsVisibility(menu, true);

                m_Separator.setVisibility(View.VISIBLE);
                m_UserAvatar.setVisibility(View.VISIBLE);
                m_UserName.setVisibility(View.VISIBLE);
                m_UserRank.setVisibility(View.VISIBLE);
                m_UserTokens.setVisibility(View.VISIBLE);
                m_UserStars.setVisibility(View.VISIBLE);
                _tokenView.setVisibility(View.VISIBLE);
                _starView.setVisibility(View.VISIBLE);

                // Clearing the query and collapsing the view before hiding it means search opens
                // empty next time; setupLogo restores the logo that was cleared when search
                // opened.
                m_SearchView.setQuery("", false);
                m_SearchView.clearFocus();
                m_SearchView.setIconified(true);
                m_SearchView.setVisibility(View.GONE);

                setupLogo();

                // Returning true marks the submission as handled, so SearchView does not launch
                // its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Returning false leaves text changes to SearchView's default behaviour; there is
                // no live filtering.
                return false;
            }
        });

        // Restores everything hidden when search opened; returning false lets SearchView also run
        // its default close handling.
        m_SearchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                VibrationManager.vibrate();


                setItemsVisibility(menu, true);

                m_Separator.setVisibility(View.VISIBLE);
                m_UserAvatar.setVisibility(View.VISIBLE);
                m_UserName.setVisibility(View.VISIBLE);
                m_UserRank.setVisibility(View.VISIBLE);
                m_UserTokens.setVisibility(View.VISIBLE);
                m_UserStars.setVisibility(View.VISIBLE);
                _tokenView.setVisibility(View.VISIBLE);
                _starView.setVisibility(View.VISIBLE);

                m_SearchView.setVisibility(View.GONE);

                setupLogo();

                return false;
            }
        });

        // Opening search hides every menu item, the HUD texts and icons, and clears the action bar
        // logo with setLogo(0).
        m_SearchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VibrationManager.vibrate();

                setItemsVisibility(menu, false);

                m_Separator.setVisibility(View.GONE);
                m_UserAvatar.setVisibility(View.GONE);
                m_UserName.setVisibility(View.GONE);
                m_UserRank.setVisibility(View.GONE);
                m_UserTokens.setVisibility(View.GONE);
                m_UserStars.setVisibility(View.GONE);
                _tokenView.setVisibility(View.GONE);
                _starView.setVisibility(View.GONE);

                m_ActionBar.setLogo(0);

            }
        });

        // Music Toggle
        m_ToggleMusicItem = menu.findItem( R.id.menu_item_music_toggle );
        // The title always starts as the "music off" label; it is recomputed from toggleAmbient
        // only when the item is tapped.
        m_ToggleMusicItem.setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_MUSIC_OFF));
        setMenuItemColor(m_ToggleMusicItem);

        // More Item
        m_MoreItem = menu.findItem( R.id.menu_item_more );

        // LogIn / Out
        MenuItem _loginItem = menu.findItem( R.id.menu_item_log );
        // This is the only item checked for null, so the menu may leave it out.
        if (_loginItem != null)
        {
            _loginItem.setTitle(DSHProfileHelper.isLoggedIn() ?
                    LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_LOGOUT) :
                    LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_LOGIN));

            // Logged-out users keep the icon from the menu resource; logged-in users get the
            // logout icon.
            if ( DSHProfileHelper.isLoggedIn() )
            {
                _loginItem.setIcon(R.drawable.icon_dropdown_logout);
            }

            setMenuItemColor(_loginItem);
        }

        // Header
        refreshHUD();

        // The flag is keyed per user through concatenateKeyUserId, and onOptionsItemSelected sets
        // it on any menu selection, so the tutorial popover stops once the user picks any item.
        boolean _hasDoneTuto = SharedPrefHelper.getBoolean(this, DSHContentHelper.concatenateKeyUserId("key_tutorial_dropdown"), false);

        if (!_hasDoneTuto)
        {
            // The popover is placed from customNav's frame, so it waits for the first layout pass;
            // the listener removes itself after showing once for this menu creation.
            customNav.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    String      _Text           = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MAIN_TUTORIAL_DESC);
                    boolean     _isTablet       = getResources().getBoolean(R.bool.isTablet);

                    PopoverView popoverView = new PopoverView(MainMenuActivity.this, _Text, 17.0f, "#000000", 3);

                    Drawable _popupBackground = ContextCompat.getDrawable(getApplicationContext(), R.drawable.popup_main_bg);

                    // Tablets and phones get different popover background sizes and margins.
                    if (_isTablet)
                    {
                        popoverView.setBackgroundResource(_popupBackground, 190, 30, 0, 0);
                        popoverView.setPopoverMargin(-25, -5, 0, 10);
                    }
                    else
                    {
                        popoverView.setBackgroundResource(_popupBackground, 260, 35, 0, 0);
                        popoverView.setPopoverMargin(-30, 0, 0, 15);
                    }

                    // Attached to the decor view of the activity RefManager holds as current,
                    // which onCreate and onStart set to this activity.
                    popoverView.showPopoverFromRectInViewGroup((ViewGroup)RefManager.getInstance().getCurrentActivity().getWindow().getDecorView(), PopoverView.getFrameForView(customNav), 0, true, 5);

                    customNav.removeOnLayoutChangeListener(this);
                }
            });

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Singletons
        RefManager.getInstance().setCurrentActivity(this);
        AlertManager.getInstance().setCurrentActivity(this);

        ConnectionManager.getInstance().init(this);

        // The current user is dereferenced directly, so a user must exist by the time the activity
        // starts.
        User _currentUser = RefManager.getInstance().getUserController().GetCurrentUser();

        // An inactive account gets only the alert; promo, rewards, the rate prompt, reader choice
        // and subscription offers are skipped on this start.
        if (_currentUser.getIsInactive())
        {
            DialogInterface.OnClickListener _callbackInactiveAccount = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    VibrationManager.vibrate();
                    dialog.dismiss();
                    ModalManager.getInstance().startLoading();

                    // With a logged-in profile, logging out of the identity session is enough; a
                    // guest is logged out locally and app initialization starts over.
                    if ( DSHProfileHelper.isLoggedIn() )
                    {
                        RefManager.getInstance().getOneId().logout();
                    }
                    else
                    {
                        RefManager.getInstance().getUserController().Logout();
                        InitializationManager.getInstance().initializeApp();
                    }
                }
            };

            AlertManager.getInstance().show(AlertManager.ALERT_TYPE.INACTIVE_ACCOUNT, _callbackInactiveAccount, this, _currentUser.getUserId());
        }
        else
        {
            // showPromo returns false, so showRewards runs on every start that passes the inactive
            // check.
            if ( !showPromo() )
            {
                showRewards();
            }

            NavigationManager.getInstance().checkRateMyAppPopup(this);

            if ( !m_hasSelectedReader )
            {
                m_hasSelectedReader = true;
                // The reader choice opens only when there is more than one profile; with one
                // profile the flag is still set, so the check is not repeated in this instance.
                if ( RefManager.getInstance().getUserController().GetUserProfiles().size() > 1 )
                {
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.CHANGE_READER, null);
                }
            }
            showSubscribeNow();
        }

        // Paired with logEventAppBackground in onStop.
        DMOManager.getInstance().logEventAppForeground(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // The fullscreen window flag is set again on each resume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Registering here and removing in onPause means notify only receives notifications while
        // the activity is resumed.
        ContentManager.addNotificationListener(this);

        // Fuse session resuming
        FuseManager.getInstance().resumeSession(this);

        // AudioPlayer
        AudioManager.getInstance().resumeAmbient();

        //Resume test connection
        ConnectionManager.getInstance().startRoutine();

        // LOGIN_DONE stays true until notification 911 handles the finished profile sync and
        // clears it; logoutDisneyId also sets it when no session is open.
        if (ContentManager.LOGIN_DONE)
        {
            JSONObject _JSONProfile = DIDGuest.getInstance().getProfileJSON();

            // No profile, or a profile without a "username" entry, skips the synchronization.
            if (_JSONProfile != null && !_JSONProfile.isNull("username"))
            {
                User _user = DSHContentHelper.userFromJSON(_JSONProfile);

                if (_user != null)
                {
                    FuseSDK.emailLogin(_user.getEmail(), _user.getFirstName() + " " + _user.getLastName());

                    // Uses the remote reward parameter when present; a null lookup falls back to
                    // the fixed bundle id on the next line.
                    String _rewardBundleId = FuseManager.getInstance().getStringFrom(FuseManager.PARAMETER.REWARD_REGISTER.getValue());
                    _rewardBundleId = (_rewardBundleId == null) ? "ce957801-7ce3-11e4-8f8d-024e50baee60" : _rewardBundleId;

                    // Several handlers in notify, such as 901, 911 and 915, stop this loading
                    // indicator as the sync chain moves on.
                    ModalManager.getInstance().startLoading();

                    RefManager.getInstance().getUserController().SynchronizeUser(_user.getUserId(),
                                                                                 _user.getDisneyId(),
                                                                                 _user.getEmail(),
                                                                                 _user.getFirstName(),
                                                                                 _user.getLastName(),
                                                                                 _rewardBundleId);
                }

            }
        }

        // Refreshes the screen on every resume, whether or not a sync started.
        refreshUI();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Mirrors the registration in onResume.
        ContentManager.removeNotificationListener(this);

        // Fuse session pause
        FuseManager.getInstance().pauseSession();

        // Audio pause
        AudioManager.getInstance().pauseAmbient();

        // Test connexion pause
        ConnectionManager.getInstance().stopRoutine();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Paired with logEventAppForeground in onStart.
        DMOManager.getInstance().logEventAppBackground(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Ends the sessions opened in onCreate.
        FuseManager.getInstance().stopSession();
        RefManager.getInstance().stopOneId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The super result is ignored, and every selection returns true, including ids that reach
        // the default branch.
        super.onOptionsItemSelected(item);

        // Any menu selection marks the dropdown tutorial as done for the current user.
        SharedPrefHelper.putBoolean(this, DSHContentHelper.concatenateKeyUserId("key_tutorial_dropdown"), true);

        switch (item.getItemId())
        {
            case R.id.menu_item_more:
                AudioManager.getInstance().playSFX(this, R.raw.sfx_dsc_ui_click);
                break;

            case R.id.menu_item_my_stats:
                NavigationManager.getInstance().goTo(new MyStatsFragment());
                break;

            case R.id.menu_item_change_reader:
                ModalManager.getInstance().show(ModalManager.MODAL_TYPE.CHANGE_READER, null);
                break;

            case R.id.menu_item_shop:
            {
                // The age gate receives an empty parameter map.
                HashMap<String, Object> param = new HashMap<>();

                // The callback is stored in ContentManager before the AGE_GATE modal opens;
                // onValidate opens the shop and onDismiss does nothing. A later setAgeGateCallback
                // call replaces it.
                ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
                {
                    @Override
                    public void onValidate()
                    {
                        NavigationManager.getInstance().goTo(new ShopFragment());
                    }

                    @Override
                    public void onDismiss()
                    {

                    }
                });

                ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);

                break;
            }

            case R.id.menu_item_manage_reader:
            {
                HashMap<String, Object> param = new HashMap<>();

                // Same age gate pattern, opening the reader management modal on validation.
                ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
                {
                    @Override
                    public void onValidate()
                    {
                        ModalManager.getInstance().show(ModalManager.MODAL_TYPE.MANAGE_READER, null);
                    }

                    @Override
                    public void onDismiss()
                    {

                    }
                });

                ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);

                break;
            }

            case R.id.menu_item_redeem_codes:
                NavigationManager.getInstance().showRedeemCodes();
                break;

            case R.id.menu_item_my_codes:
                NavigationManager.getInstance().showMyCodes();
                break;

            case R.id.menu_item_help:
                NavigationManager.getInstance().showHelp();

                break;

            case R.id.menu_item_music_toggle:
                // A true result from toggleAmbient sets the "music off" title and false sets
                // "music on"; setMenuItemColor runs again because setTitle replaced the colored
                // title.
                m_ToggleMusicItem.setTitle(AudioManager.getInstance().toggleAmbient() ?
                                            LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_MUSIC_OFF) :
                                            LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_MUSIC_ON));
                setMenuItemColor(m_ToggleMusicItem);
                break;

            case R.id.menu_item_log:
                if ( DSHProfileHelper.isLoggedIn() )
                {
                    logoutDisneyId();
                }
                else
                {
                    RefManager.getInstance().getOneId().launchLogin();
                }
                break;

            // All other ids, including the home/up button, land here: an expanded search view is
            // collapsed first, otherwise navigation goes back one step.
            default:
                if (!m_SearchView.isIconified())
                {
                    m_SearchView.setQuery("", false);
                    m_SearchView.clearFocus();
                    m_SearchView.setIconified(true);
                }
                else
                {
                    NavigationManager.getInstance().back();
                }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results reach the shop listener only when one is registered and its billing helper
        // reports it did not handle them; super.onActivityResult runs only in that same case.
        if (m_ShopListener != null && !m_ShopListener.getIABHelper().handleActivityResult(requestCode, resultCode, data))
        {
            m_ShopListener.onResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Storing the new orientation before setupLogo lets the logo follow rotation; notification
        // 809 is only passed on, since notify here ignores it.
        ContentManager.CURRENT_ORIENTATION = newConfig.orientation;

        setupLogo();

        ContentManager.dispatchNotification(809, null);
    }

    /**
     * Several cases (10, 1000, 304, 816, 901) read i_Data without a null check, so senders must
     * supply a map for them.
     */
    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
    {
        switch (i_NotificationType)
        {
            // 10 -> Sample open, 1000 -> Reader open
            case 10:
            case 1000:
                // Nothing opens unless "data_path" is present; the map must also carry "book" and
                // "thumbs".
                if (i_Data.containsKey("data_path"))
                {
                    ContentManager.dispatchNotification(805, null);
                    DMOManager.getInstance().logTimingActionStart();

                    Book _book = (Book)i_Data.get("book");

                    Intent _readerIntent = new Intent(getApplicationContext(), ReaderActivity.class);

                    _readerIntent.putExtra("book", _book);
                    _readerIntent.putExtra("bookPath", String.valueOf(i_Data.get("data_path")));
                    // Notification 10 opens the book as a sample, and 1000 opens it fully.
                    _readerIntent.putExtra("isSample", i_NotificationType == 10);
                    // NO_HISTORY keeps the reader out of the back stack once the user leaves it.
                    _readerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    // Thumbnails pass through the ReaderManager singleton rather than the intent;
                    // the raw cast accepts whatever list is stored under "thumbs".
                    ReaderManager.getInstance().m_Thumbnails = (ArrayList)i_Data.get("thumbs");

                    startActivity(_readerIntent);
                }

                break;

            case 12:
            case 808:
            case 812:
            case 918:
                // These four notifications all lead to a full refresh of background, HUD, menu and
                // logo.
                refreshUI();
                break;

            case 14:
            {
                if (i_Data != null)
                {
                    if (i_Data.containsKey("book"))
                    {
                        Book _newBook = (Book)i_Data.get("book");

                        // A downloaded book opens at once, with the next analytics event
                        // suppressed; otherwise its download is toggled with the flag false, while
                        // case 816 passes true after its data plan confirmation.
                        if (RefManager.getInstance().getBookController().IsBookDownloaded(_newBook))
                        {
                            DMOManager.getInstance().doNotLogNextEvent();
                            RefManager.getInstance().getBookController().OpenBook(_newBook);
                        }
                        else
                        {
                            DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_newBook, false);
                        }
                    }
                }
                break;
            }

            case 304:
            {
                // A null "error" entry means success; a present entry must be a java.lang.Error
                // for the cast to hold.
                Error _error = (Error)i_Data.get("error");

                if (_error != null)
                {
                    Log.w(TAG, "Error on merge user : " + _error.getMessage());
                }
                else
                {
                    // After a successful merge, profiles and books are synced from the server and
                    // the advertising id is posted.
                    RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
                    RefManager.getInstance().getBookController().SyncUserBookWithServer();
                    RefManager.getInstance().getUserController().PostIDFV(ProfileManager.getInstance().getAdvertisingId());
                }
                break;
            }

            case 305:
                // Ignored while m_hasMergeError is set, or when the map has no "rewardItemBundle".
                if (i_Data != null && i_Data.containsKey("rewardItemBundle") && !m_hasMergeError)
                {
                    final RewardItemBundle _itemBundle = (RewardItemBundle)i_Data.get("rewardItemBundle");

                    // Items are filtered now, while the dialog waits for notification 910.
                    final ArrayList<RewardItem> _rewardItems = processRewardBundle(_itemBundle);

                    // Runs when notification 910 arrives; the book sync is started right after
                    // this callback is built.
                    m_RewardCallback = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (_rewardItems.size() > 0)
                            {
                                // The rebuilt bundle keeps the original id, name and description
                                // but carries only the filtered items.
                                RewardItemBundle _filteredBundle = new RewardItemBundle(_itemBundle.getItemBundleId(), _itemBundle.getName(), _itemBundle.getRewardDescriptio(), _rewardItems);

                                // On Wi-Fi every rewarded book is queued for download before the
                                // dialog shows; on other networks nothing is downloaded here.
                                if (ConnectionManager.getInstance().isWifi())
                                {
                                    for (RewardItem _item : _rewardItems)
                                    {
                                        if (_item.getBookId() != null && !_item.getBookId().isEmpty())
                                        {
                                            Book _book = RefManager.getInstance().getBookController().GetBook(_item.getBookId());

                                            DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_book, false);
                                        }
                                    }
                                }

                                RegistrationRewardsDialog _dialog = RegistrationRewardsDialog.newInstance(_filteredBundle);
                                // Shown on the fragment manager of whichever activity RefManager
                                // holds as current when the callback runs.
                                _dialog.show(RefManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "REWARD");
                            }

                            m_RewardCallback = null;
                        }
                    };

                    RefManager.getInstance().getBookController().SyncUserBookWithServer();
                }
                break;

            case 910:
                // Notification 805 is sent whether or not a reward is pending.
                ContentManager.dispatchNotification(805, null);
                if (m_RewardCallback != null)
                {
                    // Posted to the UI thread because the dialog and downloads touch views and
                    // fragments.
                    runOnUiThread(m_RewardCallback);
                }
                break;

            case 911:
                Log.v(TAG, "NOTIFICATION_SYNC_USER_PROFILES_COMPLETE received");

                if (ContentManager.LOGIN_DONE)
                {
                    ContentManager.LOGIN_DONE = false;

                    // Only the first profile whose getHoh() is true is selected; when none
                    // matches, nothing is selected but 812 is still sent.
                    for (UserProfile profile : RefManager.getInstance().getUserController().GetUserProfiles())
                    {
                        if (profile.getHoh())
                        {
                            RefManager.getInstance().getUserController().SelectUserProfile(profile.getProfileId());

                            break;
                        }
                    }

                    ContentManager.dispatchNotification(812, null);
                    ModalManager.getInstance().stopLoading();

                    // Leaves the switch without calling refreshUI; the refresh comes through 812,
                    // which this class handles with refreshUI.
                    break;
                }

                refreshUI();
                break;

            case 701:
                ModalManager.getInstance().stopLoading();
                if (i_Data != null)
                {
                    // The popup's static section is set to "search" before the result grid opens.
                    UnlockSliderPagerPopup.section = "search";
                    String _input = (String)i_Data.get("input");
                    ArrayList<Book> _books = (ArrayList<Book>)i_Data.get("books");

                    NavigationManager.getInstance().goTo(GridBooksFragment.newInstance(GridBooksFragment.VIEW_TYPE.SEARCH_RESULT,
                                                                                       LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_TITLE),
                                                                                       _input,
                                                                                       _books));
                }
                break;

            case 816:
            {
                // "book" must be present; it is captured for the confirmation callback.
                final Book _book = (Book)i_Data.get("book");
                DialogInterface.OnClickListener _callbackConfirmation = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        VibrationManager.vibrate();
                        // Only confirming the data plan alert starts the download, with the flag
                        // true.
                        DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_book, true);
                        dialog.dismiss();
                    }
                };

                AlertManager.getInstance().show(AlertManager.ALERT_TYPE.DATA_PLAN, _callbackConfirmation, this);
                break;
            }

            case 901:
                // The "mergeRequired" entry is unboxed directly, so the map must carry it. There
                // are three outcomes: a blocking guest user, a plain sync, or a merge that needs
                // confirmation.
                if (!(Boolean)i_Data.get("mergeRequired"))
                {
                    User _guestUser = (User)i_Data.get("guestUser");

                    if (_guestUser != null)
                    {
                        // Blocks the reward handling of 305 until another 901 outcome clears the
                        // flag.
                        m_hasMergeError = true;

                        DialogInterface.OnClickListener _callbackMail = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                VibrationManager.vibrate();
                                dialog.dismiss();
                                mailToSupport();
                            }
                        };

                        ModalManager.getInstance().stopLoading();

                        AlertManager.getInstance().show(AlertManager.ALERT_TYPE.MERGE_ERROR, _callbackMail, this);

                        // The session is logged out right after the merge error alert is shown.
                        RefManager.getInstance().getOneId().logout();
                    }
                    else
                    {
                        m_hasMergeError = false;
                        RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
                        // Fetches the reward bundle named by "itemBundleId" once the profiles sync
                        // has been started.
                        RefManager.getInstance().getRewardController().GetRewardItemBundle((String)i_Data.get("itemBundleId"));
                    }
                }
                else
                {
                    m_hasMergeError = false;
                    ModalManager.getInstance().stopLoading();

                    // The user is captured so that confirming the alert can merge with its id.
                    final User _disneyUser = (User)i_Data.get("didUser");

                    DialogInterface.OnClickListener _callbackSyncUser = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            VibrationManager.vibrate();
                            ModalManager.getInstance().startLoading();
                            // The merge runs only after the user confirms; the loading indicator
                            // is restarted for it.
                            RefManager.getInstance().getUserController().MergeUser(_disneyUser.getDisneyId());
                        }
                    };

                    AlertManager.getInstance().show(AlertManager.ALERT_TYPE.MERGE_REQUIRED, _callbackSyncUser, this);
                }
                break;

            case 915:
                // 808 is sent only when a profile with getHoh() true is found. Notification 805,
                // stopLoading, the logged-out reset and the advertising id post happen in every
                // case.
                for (UserProfile profile : RefManager.getInstance().getUserController().GetUserProfiles())
                {
                    if (profile.getHoh())
                    {
                        RefManager.getInstance().getUserController().SelectUserProfile(profile.getProfileId());
                        ContentManager.dispatchNotification(808, null);
                        break;
                    }
                }

                ContentManager.dispatchNotification(805, null);
                ModalManager.getInstance().stopLoading();

                ProfileManager.getInstance().setUserLoggedOut(false);

                String _adId = ProfileManager.getInstance().getAdvertisingId();
                Log.v(TAG, "PostIDFV (AdvertisingId): " + _adId);
                RefManager.getInstance().getUserController().PostIDFV(_adId);

                break;

            case 3001:
            {
                // Rebuilds the options menu, then navigates back one step.
                invalidateOptionsMenu();
                NavigationManager.getInstance().back();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Every HUD click vibrates, including ids the switch does not handle.
        VibrationManager.vibrate();

        switch (v.getId())
        {
            case R.id.hud_avatar:
                NavigationManager.getInstance().goTo(new MyStatsFragment());
                break;

            // Hides the menu items and HUD texts and opens the search view expanded;
            // setIconified(false) expands it.
            case R.id.hud_fake:
                setItemsVisibility(m_Menu, false);

                m_Separator.setVisibility(View.GONE);
                m_UserAvatar.setVisibility(View.GONE);
                m_UserName.setVisibility(View.GONE);
                m_UserRank.setVisibility(View.GONE);
                m_UserTokens.setVisibility(View.GONE);
                m_UserStars.setVisibility(View.GONE);

                m_SearchView.setIconified(false);
                m_SearchView.setVisibility(View.VISIBLE);

                // Clears the logo, as the search click listener does.
                m_ActionBar.setLogo(0);

                break;

            default:
                Log.v(TAG, "default: " + String.valueOf(v.getId()));
        }
    }

    @Override
    public void onBackPressed()
    {
        // An expanded search view is collapsed first, so back never navigates while search is
        // open.
        if (!m_SearchView.isIconified())
        {
            m_SearchView.setQuery("", false);
            m_SearchView.clearFocus();
            m_SearchView.setIconified(true);
        }
        else {
            // A true result from back() brings up the leave-app alert; a false result only
            // refreshes the HUD.
            if ( NavigationManager.getInstance().back() )
            {
                DialogInterface.OnClickListener _callback = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        VibrationManager.vibrate();

                        DMOManager.getInstance().logEventAppEnd();

                        dialog.dismiss();
                        // finishAffinity finishes this activity and every activity below it in the
                        // same task.
                        finishAffinity();
                    }
                };

                AlertManager.getInstance().show(AlertManager.ALERT_TYPE.LEAVE_APP, _callback, this);
            }
            else
            {
                refreshHUD();
            }
        }
    }

    /**
     * Reads the profile, user and avatar bytes on the calling thread and posts all view work with
     * runOnUiThread, which runs at once when already on the UI thread. Nothing changes when there
     * is no current profile.
     */
    public void refreshHUD()
    {
        final UserProfile _currentProfile = DSHContentHelper.getCurrentUserProfile();
        final User _currentUser = DSHContentHelper.getCurrentUser();
        byte[] _iconBytes = DSHContentHelper.getProfileAvatarIcon();

        if (_currentProfile != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String _userRank;

                    // Subscriber takes precedence over VIP, and VIP over the token title: a user
                    // with both flags true gets the subscriber title.
                    if ( _currentUser.getSubscriber() )
                    {
                        _userRank = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_USER_TITLE_SUB);
                    }
                    else if ( _currentUser.getVip() )
                    {
                        _userRank = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_USER_TITLE_VIP);
                    }
                    else
                    {
                        _userRank = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.NAVIGATION_USER_TITLE_TOKENS);
                    }

                    // HUD views and m_MoreItem are null until onCreateOptionsMenu runs. Failures
                    // are logged, and the menu is invalidated in finally while the HUD is not built.
                    try
                    {
                        m_UserName.setText(_currentProfile.getFirstName());
                        m_UserRank.setText(_userRank);
                        m_UserTokens.setText(String.valueOf(_currentProfile.getCredits()));
                        m_UserStars.setText(String.valueOf(_currentProfile.getStars()));
                        m_Separator.setColorFilter(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                        m_UserName.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                        m_UserTokens.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                        m_UserStars.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

                        m_LoupeIv.setColorFilter(Color.parseColor(DSHContentHelper.getPrimaryColor()), PorterDuff.Mode.SRC_IN);
                        m_LoupeIv.invalidate();

                        m_MoreItem.getIcon().setColorFilter(Color.parseColor(DSHContentHelper.getPrimaryColor()), PorterDuff.Mode.SRC_IN);
                        m_MoreItem.getIcon().invalidateSelf();

                        Drawable _iconDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_appbar_back);
                        _iconDrawable.setColorFilter(Color.parseColor(DSHContentHelper.getPrimaryColor()), PorterDuff.Mode.SRC_IN);
                        m_ActionBar.setHomeAsUpIndicator(_iconDrawable);

                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e.toString());
                    }
                    finally
                    {
                        if (m_UserName == null)
                            m_ActionBar.invalidateOptionsMenu();
                    }
                }
            });

            // The avatar is decoded on the calling thread. When the avatar view does not exist
            // yet, the menu is invalidated so that onCreateOptionsMenu builds the HUD and calls
            // refreshHUD again.
            if (_iconBytes != null)
            {
                final Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_iconBytes, 0, _iconBytes.length);

                if (m_UserAvatar != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_UserAvatar.setBorderColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                            m_UserAvatar.setImageDrawable(new BitmapDrawable(getResources(), _bmpIcon));
                            m_UserAvatar.invalidate();
                        }
                    });
                }
                else
                    m_ActionBar.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Holds a single listener; a new registration replaces any earlier one.
     */
    public void registerShopListener(ShopListener i_Listener)
    {
        m_ShopListener = i_Listener;
    }

    public void removeShopListener()
    {
        // Once cleared, onActivityResult skips both the listener and super handling.
        m_ShopListener = null;
    }

    /**
     * Shows a non-cancelable dialog whose only button is the negative one, which vibrates and
     * cancels the dialog.
     */
    public void showDialogMessage(String i_Title, String i_Body, String i_NegativeButton)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(i_Title);

        // set dialog message
        alertDialogBuilder
                .setMessage(i_Body)
                .setCancelable(false)
                .setNegativeButton(i_NegativeButton,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        VibrationManager.vibrate();
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Logout sits behind the age gate modal: onValidate logs out the open identity session, or, if
     * none is open, runs the local logout path and restarts initialization.
     */
    private void logoutDisneyId()
    {
        HashMap<String, Object> param = new HashMap<>();

        ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
        {
            @Override
            public void onValidate()
            {
                ModalManager.getInstance().startLoading();

                if (RefManager.getInstance().getOneId().isLoggedIn())
                {
                    RefManager.getInstance().getOneId().logout();
                }
                else
                {
                    Log.v(TAG, "Already logged out from DIDSession.");
                    // LOGIN_DONE is set true before initialization restarts, so the next onResume
                    // runs the profile sync path.
                    ContentManager.LOGIN_DONE = true;
                    ProfileManager.getInstance().setUserLoggedOut(true);
                    RefManager.getInstance().getUserController().Logout();
                    InitializationManager.getInstance().initializeApp();
                }
            }

            @Override
            public void onDismiss()
            {

            }
        });

        ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
    }

    /**
     * Sets every item of the given menu to the same visibility, action items included.
     */
    private void setItemsVisibility(Menu i_Menu, boolean i_Visibility)
    {
        for (int i = 0; i < i_Menu.size(); ++i)
        {
            MenuItem item = i_Menu.getItem(i);
            item.setVisible(i_Visibility);
        }
    }

    /**
     * Colors the whole title with the primary color through a span from 0 to the title length; a
     * null item is ignored.
     */
    private void setMenuItemColor(MenuItem i_MenuItem)
    {
        if (i_MenuItem != null)
        {
            SpannableString s = new SpannableString(i_MenuItem.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.parseColor(DSHContentHelper.getPrimaryColor())), 0, s.length(), 0);
            i_MenuItem.setTitle(s);
        }
    }

    /**
     * Unknown colors fall back to the "default" entry, so the result is always one of the mapped
     * logos.
     */
    private int getLogoForColor(String i_Input)
    {
        return (m_LogoArray.containsKey(i_Input)) ? m_LogoArray.get(i_Input) : m_LogoArray.get("default");
    }

    /**
     * Example: a phone in portrait gets no logo (setLogo(0)); a phone in landscape or any tablet
     * gets the logo matching the primary color.
     */
    private void setupLogo()
    {
        if (!getResources().getBoolean(R.bool.isTablet) && ContentManager.CURRENT_ORIENTATION != Configuration.ORIENTATION_LANDSCAPE)
            m_ActionBar.setLogo(0);
        else
            m_ActionBar.setLogo(getLogoForColor(DSHContentHelper.getPrimaryColor()));
    }

    /**
     * Posted to the UI thread so notify can call it from any thread; invalidateOptionsMenu also
     * rebuilds the HUD through onCreateOptionsMenu.
     */
    private void refreshUI()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_ContainerBackground.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                refreshHUD();
                invalidateOptionsMenu();
                setupLogo();
            }
        });
    }

    /**
     * Keeps items without a book id, and keeps book items only when the book is known and not
     * purchased. Example: a token item, an already purchased book and a book the controller does
     * not know give a one-item list.
     */
    private ArrayList<RewardItem> processRewardBundle(RewardItemBundle i_ItemBundle)
    {
        ArrayList<RewardItem> _rewardItems = new ArrayList<RewardItem>();

        for (RewardItem _item : i_ItemBundle.getItems())
        {
            if (_item.getBookId() != null && !_item.getBookId().isEmpty())
            {
                Book _book = RefManager.getInstance().getBookController().GetBook(_item.getBookId());

                if (_book != null && !RefManager.getInstance().getBookController().IsBookPurchased(_book))
                {
                    _rewardItems.add(_item);
                }
            }
            else
                _rewardItems.add(_item);
        }

        return _rewardItems;
    }

    /**
     * Always returns false, so onStart always falls through to showRewards.
     */
    private boolean showPromo()
    {
        return false;
    }

    /**
     * Shows the cached bundle in a reward dialog when one exists; otherwise nothing happens.
     */
    private void showRewards()
    {
        RewardItemBundle rewardBundle = RefManager.getInstance().getRewardController().GetRewardItemBundleInCache();

        if (rewardBundle != null)
        {
            RegistrationRewardsDialog _dialog = RegistrationRewardsDialog.newInstance(rewardBundle);
            _dialog.show(getSupportFragmentManager(), "REWARD");
        }
    }

    /**
     * Example: an open count of 1 shows nothing; an unsubscribed user with a count of 2 goes on to
     * the remote parameter, the per-user display rule and the banner lookup, all of which must
     * pass.
     */
    private void showSubscribeNow()
    {
        int _bookOpenCount = SharedPrefHelper.getInt(this, DSHContentHelper.concatenateKeyUserId("key_book_open_count"), 0);
        boolean _isUserSubscribed = DSHContentHelper.isUserSubscribed();

        if (_bookOpenCount >= 2
            && !_isUserSubscribed)
        {
            Map<String, String> _map = FuseManager.getInstance().getMapFrom(FuseManager.PARAMETER.SUBSCRIPTION_SUB_NOW.getValue());

            if (_map != null)
            {
                // The remote map is copied into a HashMap before it is handed to the promo dialog
                // parameters.
                HashMap<String, String> _fuseParam = new HashMap<>(_map);

                // The display key combines the banner id with the user id, so each user keeps
                // their own promo display state.
                String _propertyKey     = DSHContentHelper.concatenateKeyUserId(_fuseParam.get("banner-id"));
                boolean _shouldDisplay  = SharedPrefHelper.shouldDisplayPromo(this, _propertyKey);

                if ( _shouldDisplay
                     && RefManager.getInstance().getBannerController().GetBanner(_fuseParam.get("banner-id")) != null )
                {
                    HashMap<String, Object> _dialogParam = new HashMap<>();
                    _dialogParam.put(PromoDialog.KEY_FUSE_PARAM, _fuseParam);
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.PROMO, _dialogParam);
                }
            }
        }
    }

    /**
     * Opens an email composer with a localized subject and the default body from ProfileManager.
     */
    public void mailToSupport()
    {
        Uri _uri = Uri.parse("mailto:support@storyhub.example?subject="
        + LocalizationManager.getInstance().getLocalizedString(LocalizationManager.EMAIL_CUSTOMER_SUPPORT));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(_uri);
        intent.putExtra(Intent.EXTRA_TEXT, ProfileManager.getInstance().getDefaultBodyMail());

        // Starts only when some app can handle the SENDTO intent; otherwise the call does nothing.
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    /**
     * Called from onCreateView for every non-menu view, so app.properties is read again each time.
     */
    private void loadProperties(Context i_Context)
    {
        PropertyReader _PRop = new PropertyReader(i_Context, "app.properties");

        // The property value is compared with the literal text "null", and CURRENT_BUILD_VERSION
        // keeps its old value when it matches.
        if ( !"null".equals(_PRop.getProperty("CFBundleVersion")) )
        {
            CURRENT_BUILD_VERSION = _PRop.getProperty("CFBundleVersion");
        }
    }

}
