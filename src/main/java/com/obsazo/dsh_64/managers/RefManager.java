package com.obsazo.dsh_64.managers;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obsazo.dsh_64.helpers.NativeAccessHelper;
import com.obsazo.dsh_64.listeners.AchievementControllerListenerImpl;
import com.obsazo.dsh_64.listeners.AppControllerListenerImpl;
import com.obsazo.dsh_64.listeners.AvatarControllerListenerImpl;
import com.obsazo.dsh_64.listeners.BannerControllerListenerImpl;
import com.obsazo.dsh_64.listeners.BookControllerListenerImpl;
import com.obsazo.dsh_64.listeners.DSHDIDSessionDelegateImpl;
import com.obsazo.dsh_64.listeners.LocalizationControllerListenerImpl;
import com.obsazo.dsh_64.listeners.ProductControllerListenerImpl;
import com.obsazo.dsh_64.listeners.RewardControllerListenerImpl;
import com.obsazo.dsh_64.listeners.ServerStatusControllerListenerImpl;
import com.obsazo.dsh_64.listeners.UserControllerListenerImpl;
import com.evtetec.AchievementController;
import com.evtetec.AppController;
import com.evtetec.AvatarController;
import com.evtetec.BannerController;
import com.evtetec.BookController;
import com.evtetec.LocalizationController;
import com.evtetec.ProductController;
import com.evtetec.RewardController;
import com.evtetec.ServerStatusController;
import com.evtetec.UserController;
import com.evtetec.id.android.DIDSession;

/**
 * Singleton holding the activity in front and the app's object graph: the core's app controller
 * with its controllers, each with the app's listener that turns its callbacks into notifications,
 * and the sign-in session.
 */
public class RefManager {

    /**
     * Tag is the full class name.
     */
    private final String TAG = getClass().getName();

    private static RefManager m_Instance;

    private AppCompatActivity m_CurrentActivity;

    private AppController m_AppController;
    private UserController m_UserController;
    private BookController m_BookController;
    private BannerController m_BannerController;
    private AvatarController m_AvatarController;
    private AchievementController m_AchievementController;
    private ProductController m_ProductController;
    private RewardController m_RewardController;
    private ServerStatusController m_ServerStatusController;
    private LocalizationController m_LocalizationController;

    /**
     * Holds the session of the activity that last called launchOneId.
     */
    private DIDSession m_OneId;

    /**
     * Set once the app has been asked to initialize, so a new main menu activity (after a
     * rotation, or coming back from the reader) does not start it again.
     */
    private boolean m_IsAppInitialized = false;

    /**
     * Lazy and unsynchronized, like the other managers: first use is on the main thread.
     */
    public static RefManager getInstance() {
        // Not synchronized: two threads racing here on first use could each create an instance.
        if (m_Instance == null) {
            m_Instance = new RefManager();
        }
        return m_Instance;
    }

    private RefManager() {
    }

    public AppCompatActivity getCurrentActivity() {
        return m_CurrentActivity;
    }

    /**
     * The first call also builds the object graph, so the controllers exist from the first
     * screen's start on.
     */
    public void setCurrentActivity(AppCompatActivity i_Activity) {
        m_CurrentActivity = i_Activity;
        // Only the first non-null activity builds the graph. Later activities, or a null one, just
        // replace the reference.
        if (m_AppController == null && i_Activity != null) {
            // The graph lives as long as the process, so it is given the application context
            // rather than the activity.
            createControllers(i_Activity.getApplicationContext());
        }
    }

    /**
     * Local setup first (properties, store, threads), then the app controller built on that
     * configuration, then one listener per controller.
     */
    private void createControllers(Context i_Context) {
        Log.v(TAG, "Creating the controllers");
        // Must come before getConfig and createAppController, which are built on what init sets
        // up.
        InitializationManager.getInstance().init(i_Context);

        m_AppController = AppController.createAppController(InitializationManager.getConfig(i_Context), new NativeAccessHelper());
        m_AppController.SetAppListener(new AppControllerListenerImpl());

        // The controllers come from the app controller, so they exist only after the line above.
        // Until then every getter below returns null.
        m_UserController = m_AppController.GetUserController();
        m_BookController = m_AppController.GetBookController();
        m_BannerController = m_AppController.GetBannerController();
        m_AvatarController = m_AppController.GetAvatarController();
        m_AchievementController = m_AppController.GetAchievementController();
        m_ProductController = m_AppController.GetProductController();
        m_RewardController = m_AppController.GetRewardController();
        m_ServerStatusController = m_AppController.GetServerStatusController();
        m_LocalizationController = m_AppController.GetLocalizationController();

        // createControllers runs only while m_AppController is null, so each listener is added
        // once per process.
        m_UserController.AddUserControllerListener(new UserControllerListenerImpl());
        // The book listener keeps the application context it is given here, not an activity.
        m_BookController.AddBookControllerListener(new BookControllerListenerImpl(i_Context));
        m_BannerController.AddBannerControllerListener(new BannerControllerListenerImpl());
        m_AvatarController.AddAvatarControllerListener(new AvatarControllerListenerImpl());
        m_AchievementController.AddAchievementControllerListener(new AchievementControllerListenerImpl());
        m_ProductController.AddProductControllerListener(new ProductControllerListenerImpl());
        m_RewardController.AddRewardControllerListener(new RewardControllerListenerImpl());
        m_ServerStatusController.AddServerStatusControllerListener(new ServerStatusControllerListenerImpl());
        m_LocalizationController.AddLocalizationControllerListener(new LocalizationControllerListenerImpl());
    }

    /**
     * Opens the sign-in session of this activity, then asks the app to initialize (version check,
     * sync with the server), the first time only.
     */
    public void launchOneId(Activity i_Activity) {
        // Each call creates a new session and delegate bound to the given activity. Only this
        // latest one is reachable through getOneId and stopOneId.
        m_OneId = new DIDSession(new DSHDIDSessionDelegateImpl(), i_Activity);
        if (!m_IsAppInitialized) {
            // The flag is set before initializeApp runs, so a call back into launchOneId from
            // inside it does not start initialization again.
            m_IsAppInitialized = true;
            InitializationManager.getInstance().initializeApp();
        }
    }

    /**
     * Null before launchOneId and after stopOneId.
     */
    public DIDSession getOneId() {
        return m_OneId;
    }

    public void stopOneId() {
        if (m_OneId != null) {
            m_OneId.close();
            // Cleared after closing, so a second stopOneId does nothing and getOneId reports no
            // session.
            m_OneId = null;
        }
    }

    /**
     * Null until setCurrentActivity has been called with a non-null activity; the same holds for
     * the controller getters below.
     */
    public AppController getAppController() {
        return m_AppController;
    }

    public UserController getUserController() {
        return m_UserController;
    }

    public BookController getBookController() {
        return m_BookController;
    }

    public BannerController getBannerController() {
        return m_BannerController;
    }

    public AvatarController getAvatarController() {
        return m_AvatarController;
    }

    public AchievementController getAchievementController() {
        return m_AchievementController;
    }

    public ProductController getProductController() {
        return m_ProductController;
    }

    public RewardController getRewardController() {
        return m_RewardController;
    }

    public ServerStatusController getServerStatusController() {
        return m_ServerStatusController;
    }

    public LocalizationController getLocalizationController() {
        return m_LocalizationController;
    }
}
