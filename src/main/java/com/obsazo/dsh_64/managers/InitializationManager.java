/*
 * Starts the app's native services and runs the start-up exchange with the server, driven by
 * ContentManager notifications. init must run first: it stores the context, lets app.properties
 * override the service and CDN URLs, copies the certificate asset into the data directory, opens
 * the database, starts the event updater and ticks the thread-pool run loop every 500 ms.
 * initializeApp then subscribes to notifications, applies the device locale and requests version
 * info. The version reply (916) decides whether to continue to server initialization, and the
 * initialization reply (914) either routes an error or refreshes localization and dispatches 915.
 */
package com.obsazo.dsh_64.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.util.Log;

import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.util.PropertyReader;
import com.evtetec.ApplicationConfig;
import com.evtetec.DbAccess;
import com.evtetec.EventUpdater;
import com.evtetec.LocalizationController;
import com.evtetec.LocalizationLocale;
import com.evtetec.ServerStatusController;
import com.evtetec.ThreadPoolRunLoop;
import com.evtetec.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton; it implements the listener interface so the instance itself can be registered with
 * ContentManager.
 */
public class InitializationManager implements ContentManager.NotificationListener {
    /************************************************************************************/
    /***********************************PUBLIC ATTRIBUTES********************************/
    /************************************************************************************/
    public enum VERSION_STATUS{
        /**
         * Maps the integer status in VersionInfo to an update decision; 0 and any unmatched value
         * both mean UPDATE_UNKNOWN.
         */
        VERSION_OK(1),
        UPDATE_AVAILABLE(2),
        UPDATE_REQUIRED(3),
        UPDATE_UNKNOWN(0);

        private final int value;

        VERSION_STATUS(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }

        /**
         * Scans all four constants in order, so 2 gives UPDATE_AVAILABLE and 7 gives
         * UPDATE_UNKNOWN.
         */
        public static VERSION_STATUS fromInt(int i_Value){
            for(VERSION_STATUS _status : VERSION_STATUS.values()){
                if(_status.getValue() == i_Value) return _status;
            }
            return VERSION_STATUS.UPDATE_UNKNOWN;
        }
    }

    /**
     * These fields are static and not final so loadProperties can replace SERVICE_URL and
     * CDN_PATH; a backend URL from the server later redirects ServerStatusController without
     * changing this field.
     */
    public static String SERVICE_URL = "https://api.storyapp.example/rest/";
    public static String CHANNEL_ID = "YOUR_CHANNEL_ID";
    public static String PROMOTION_ID = "YOUR_PROMOTION_ID";
    public static String CONTENT_TYPE = "application/json";
    /**
     * getConfig joins this with VERSION_STRING, giving "DSC/Android/2.2.1".
     */
    public static String USER_AGENT = "DSC/Android";
    public static String VERSION_STRING = "2.2.1";
    public static String CDN_PATH = "https://cdn.storyapp.example/";


    /************************************************************************************/
    /**********************************PRIVATE ATTRIBUTES********************************/
    /************************************************************************************/
    private static InitializationManager m_Instance = null;

    /**
     * Set by notification 810 and only logged in onPreInitializationComplete; nothing here clears
     * it.
     */
    private boolean m_ErrorOccured = false;

    final public String TAG = getClass().getName();

    /**
     * Fires mThreadPoolRunLoop.Update on its own background thread, started in init.
     */
    private Timer mTimer;
    private DbAccess mDbAccess;
    private EventUpdater mEventUpdater;
    private ThreadPoolRunLoop mThreadPoolRunLoop;
    /**
     * Read by initializeApp and SaveCertPemFile, so init must run before initializeApp.
     */
    private Context m_Context;

    /************************************************************************************/
    /************************************LISTENERS***************************************/
    /************************************************************************************/
    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {

        // Types not listed here are ignored; 910 and 926 are handled on purpose as no-ops.
        switch (i_NotificationType){
            case 910:
                // Successfully got a feed
                break;
            case 914:
                // Initialization done
                if (i_Data != null && i_Data.containsKey("error")) {
                    com.evtetec.Error _error = (com.evtetec.Error)i_Data.get("error");
                    if (_error != null) {
                        onErrorCaught(_error);
                        break;
                    }
                }
                onPreInitializationComplete();
                break;
            case 916:
                // Receive version info from server
                onVersionInfoReceived((VersionInfo)i_Data.get("version_info"));
                break;
            case 810:
                m_ErrorOccured = true;
                break;
            case 926:
                // Books for franchise
                break;
        }
    }

    /************************************************************************************/
    /************************************PUBLIC METHODS**********************************/
    /************************************************************************************/
    /**
     * Get instance of class
     */
    public static InitializationManager getInstance(){

        if(m_Instance == null)
            m_Instance = new InitializationManager();

        return m_Instance;
    }

    public void init(Context i_Context) {
        // The context is stored before SaveCertPemFile, which reads m_Context, and properties load
        // before anything uses the URLs.
        m_Context = i_Context;
        loadProperties(i_Context);
        SaveCertPemFile();
        mDbAccess = DbAccess.createDbAccess();
        mEventUpdater = EventUpdater.createEventUpdater();
        mThreadPoolRunLoop = ThreadPoolRunLoop.createThreadPool();
        // The database file lives at <dataDir>/dsh.db.
        mDbAccess.OpenDatabaseConnection(m_Context.getApplicationInfo().dataDir + "/dsh.db");
        mEventUpdater.StartUpdateThread();

        mTimer = new Timer();
        // Zero delay and a 500 ms fixed rate: the run loop ticks at once, then twice a second,
        // with delayed ticks run back to back to keep the rate.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mThreadPoolRunLoop.Update();
            }
        }, 0, 500);
    }


    public void initializeApp(){
        ActivityManager activityManager =
                (ActivityManager) m_Context.getSystemService( Context.ACTIVITY_SERVICE );
        Log.i(TAG, "Heap available: " + activityManager.getMemoryClass());
        Log.i(TAG, "Large heap available: " + activityManager.getLargeMemoryClass());
        // Add self as listener
        ContentManager.removeNotificationListener(m_Instance);
        ContentManager.removeNotificationListener(m_Instance);
        ContentManager.addNotificationListener(m_Instance);
        // Sets the service URL before any request goes out through the server controllers.
        setupRestWrapper();
        // Get current locale from device
        LocalizationLocale _locale = RefManager.getInstance().getLocalizationController().GetLocaleWithCurrentCode();
        ProfileManager.getInstance().setCurrentLocale(_locale);

        if (_locale != null) {
            HashMap<String, String> _map = RefManager.getInstance().getLocalizationController().GetLocalizationResources(_locale);
            LocalizationManager.getInstance().setLocalizedStrings(_map);
        }
        // Update with server if needed
        checkForUpdate();
    }

    /**
     * Builds the configuration from the current static fields, so call it after loadProperties to
     * pick up overrides; the locale is the device's string form, such as "en_US".
     */
    public static ApplicationConfig getConfig(Context i_Context){
        String currentLocale = i_Context.getResources().getConfiguration().locale.toString();
        Log.v("InitializationManager", "Current Locale: " + currentLocale);
        return new ApplicationConfig(
                InitializationManager.SERVICE_URL,
                InitializationManager.CHANNEL_ID,
                InitializationManager.PROMOTION_ID,
                InitializationManager.CONTENT_TYPE,
                InitializationManager.USER_AGENT + '/' + InitializationManager.VERSION_STRING,
                currentLocale,
                InitializationManager.CDN_PATH,
                i_Context.getFilesDir().getAbsolutePath() );
    }

    /************************************************************************************/
    /***********************************PRIVATE METHODS**********************************/
    /************************************************************************************/
    private void loadProperties(Context i_Context){
        // Reads app.properties through PropertyReader; only the two keys below are applied.
        PropertyReader propertyReader=new PropertyReader(i_Context, "app.properties");

        // The default is kept when the key is missing from the properties file.
        if(propertyReader.getProperty("SERVICE_URL_SERVICE")!=null){
            SERVICE_URL = propertyReader.getProperty("SERVICE_URL_SERVICE");
        }
        if(propertyReader.getProperty("CDN_PATH")!=null){
            CDN_PATH = propertyReader.getProperty("CDN_PATH");
        }
    }

    /**
     * Reached only on VERSION_OK or when the user accepts the update-available popup; its result
     * comes back as notification 914.
     */
    private void syncInitializationWithServer(){
        // Register controller for initialization process
        RefManager.getInstance().getAppController().InitializeApplication();
    }

    /**
     * Copies the cacert.pem asset into the app data directory, deleting any earlier copy first so
     * each init writes a fresh file; when the context is null or the asset is absent it only logs.
     */
    private  void SaveCertPemFile()
    {
        String AssestFileName = "cacert.pem";

        if (m_Context != null &&  FileExistInAssets(AssestFileName, m_Context) == true) {

            String destpath = m_Context.getApplicationInfo().dataDir;
            String CertFilePath = destpath + "/" + AssestFileName;

            File f = new File(CertFilePath);

            if (f.exists()) {

                f.delete();
            }


            int ResponseStatus = CopyAssets(m_Context, AssestFileName, CertFilePath);
        } else {
            Log.i("TestActivity", "Context is null or asset file doesnt exist");
        }

    }

    /**
     * Copies the asset in 1024-byte chunks until read returns -1; returns 1 on success and 0 after
     * logging any exception.
     */
    private int CopyAssets(Context context, String src,  String dest){

        AssetManager assetManager = context.getAssets();

        try {

            InputStream in = assetManager.open(src);
            File outFile = new File(dest);

            outFile.createNewFile();

            OutputStream out = new FileOutputStream(dest);

            byte[] Buffer = new byte[1024];

            int read ;

            while((read = in.read(Buffer)) != -1){

                out.write(Buffer, 0, read);
            }

            in.close();
            // write the output file (You have now copied the file)
            out.flush();
            out.close();

            return 1;

        } catch (Exception e) {

            Log.e("tag", "CopyAssets" + e.getMessage());

        }

        return  0;
    }


    /**
     * Lists only the asset root (""), so a file in an asset subfolder is reported as missing; an
     * IOException also gives false.
     */
    private  boolean FileExistInAssets(String AssestFileName, Context context){

        boolean FileExist = false;

        try {

            String[] list = context.getResources().getAssets().list("") ;

            if (Arrays.asList(list).contains(AssestFileName))

                FileExist = true;

        } catch (IOException e) {

            Log.e("tag", "FileExistInAssets" + e.getMessage());
        }

        return FileExist;
    }

    private void setupRestWrapper(){
        // Uses SERVICE_URL as loadProperties left it.
        ServerStatusController.setUrlService(SERVICE_URL);
    }

    private void checkForUpdate(){
        // Request version info from server
        RefManager.getInstance().getServerStatusController().GetVersionInfo();
    }

    /**
     * Process version info from server and check if it's ok to update. Messaging based
     * on different status
     * @param i_VersionInfo
     */
    private void onVersionInfoReceived(VersionInfo i_VersionInfo){

        Log.i(TAG, "onVersionInfoReceived, backend url: " + i_VersionInfo.getBackendUrl());
        // The server-supplied backend URL replaces the one from setupRestWrapper for later
        // requests, and the webview path is set globally for content helpers.
        ServerStatusController.setUrlService(i_VersionInfo.getBackendUrl());
        DSHContentHelper.WEBVIEW_PATH = i_VersionInfo.getWebviewUrl();

        // Check if an update is available
        VERSION_STATUS _status = VERSION_STATUS.fromInt(i_VersionInfo.getVersionStatus());
        // Only VERSION_OK and accepting the update-available popup call
        // syncInitializationWithServer; UPDATE_REQUIRED passes a null callback and UPDATE_UNKNOWN
        // does nothing, so no 914 follows from those two statuses.
        switch (_status){
            case VERSION_OK:
                // Version is ok, continue synchronizing with server
                syncInitializationWithServer();
                break;
            case UPDATE_AVAILABLE:
                // An update is available but app can still be used
                DialogInterface.OnClickListener _callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Allow user to use app
                        VibrationManager.vibrate();
                        syncInitializationWithServer();
                        dialog.dismiss();
                    }
                };
                // Display popup to notify user about update with callback
                AlertManager.getInstance().show(AlertManager.ALERT_TYPE.UPDATE_AVAILABLE, _callback, RefManager.getInstance().getCurrentActivity());
                break;
            case UPDATE_REQUIRED:
                // Update is required before continuing, do not allow user to use app
                AlertManager.getInstance().show(AlertManager.ALERT_TYPE.UPDATE_REQUIRED, null, RefManager.getInstance().getCurrentActivity());
                break;
            case UPDATE_UNKNOWN:
                // Unknown status, the app is not locked
                break;

        }
    }

    /**
     * Called when everything is ready locally but initialization is waiting for server.
     * Status is completed and initialized.
     */
    private void onPreInitializationComplete(){
        Log.v(TAG, "onPreInitializationComplete");
        // Remove self as listener for the initialization
        ContentManager.removeNotificationListener(this);

        Log.v(TAG, "Update with current locale");
        //  Update locale with server locale
        LocalizationController localizationController = RefManager.getInstance().getLocalizationController();
        Log.v(TAG, "localizationController: " + localizationController);
        if (localizationController != null) {
            LocalizationLocale _updatedLocale = localizationController.GetCurrentLocale();
            if (_updatedLocale != null) {
                Log.v(TAG, "_updatedLocale != null");
                ProfileManager.getInstance().setCurrentLocale(_updatedLocale);
                HashMap<String, String> _map = RefManager.getInstance().getLocalizationController().GetLocalizationResources(_updatedLocale);
                LocalizationManager.getInstance().setLocalizedStrings(_map);
            }
        }

        // The error flag is only logged; 915 is dispatched whether or not a 810 arrived.
        Log.v(TAG, "Check error " + m_ErrorOccured);
        // Notify view, done with initialization
        ContentManager.dispatchNotification(915, null);
    }

    /**
     * Error caught in service controller notification
     * @param i_Error
     */
    private void onErrorCaught(com.evtetec.Error i_Error){
        // Only HTTP errors act, passing the error code to offline mode; APPLICATION errors are
        // ignored, and other types are logged by name.
        switch (i_Error.getErrorType()){
            case HTTP:
                // Activate offline mode
                ConnectionManager.getInstance().activateOfflineMode(i_Error.getErrorCode());
                break;
            case APPLICATION:
                // Not handled
                break;
            default:
                // Unknown error type
                Log.w(TAG, "Unsupported type error : " + i_Error.getErrorType().toString());
                break;
        }
    }

}
