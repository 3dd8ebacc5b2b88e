/*
 * Wraps the FuseSDK session calls and reads values from the remote game configuration. Every read
 * goes through getParameter, which first calls checkParameters to pull the configuration from
 * FuseSDK while the cached map is null, then looks in that map before the secondary
 * m_CacheParameter map. getMapFrom, getListFrom and fetchParam parse the returned string as JSON
 * and give back a map or list, or null when the key is missing, the JSON has the wrong shape or
 * parsing fails. The listener registered by startSession clears the cached map when a new
 * configuration arrives so it is fetched again; the other callbacks only log.
 */
package com.obsazo.dsh_64.managers;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obsazo.dsh_64.helpers.DSHProfileHelper;
import com.obsazo.dsh_64.helpers.JSONHelper;
import com.evtetec.Book;
import com.evtetec.UserProfile;
import com.fusepowered.FuseError;
import com.fusepowered.FuseSDK;
import com.fusepowered.FuseSDKListener;
import com.fusepowered.IAPOfferInfo;
import com.fusepowered.RewardedInfo;
import com.fusepowered.VGOfferInfo;
import com.fusepowered.util.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton wrapper around the FuseSDK session and its remote game configuration. Reads are cached
 * lazily: the configuration is fetched on first need and reloaded whenever a new one is received.
 */
public class FuseManager {

    private final String TAG = getClass().getName();

    public final static String GCM_PROJET_NUMBER = "YOUR_GCM_SENDER_ID";

    /**
     * Application id that startSession passes to FuseSDK.
     */
    private final String FUSE_ID = "YOUR_FUSE_APP_ID";
    /**
     * Turns on the numbered dump of every configuration entry in checkParameters.
     */
    private final boolean DEBUG = true;

    private static FuseManager m_Instance = null;

    /*---| Attribute |-------------------------------------*/
    private HashMap<String, String> m_GameConfiguration;
    /**
     * Fallback lookup that getParameter consults only when the game configuration lacks the key; a
     * null map is treated as empty.
     */
    private HashMap<String, String> m_CacheParameter;

    /**
     * Integer behavior codes 0 through 8; BEHAVIOR_NONE and BEHAVIOR_OPEN_URL have no matching
     * BOX_BEHAVIOR_ key in PARAMETER.
     */
    public static final int BEHAVIOR_NONE = 0;
    public static final int BEHAVIOR_BOOK = 1;
    public static final int BEHAVIOR_ANCHOR = 2;
    public static final int BEHAVIOR_SHOP = 3;
    public static final int BEHAVIOR_REGISTER = 4;
    public static final int BEHAVIOR_MANAGE = 5;
    public static final int BEHAVIOR_PRODUCT = 6;
    public static final int BEHAVIOR_VIDEO = 7;
    public static final int BEHAVIOR_OPEN_URL = 8;

    /**
     * Each constant holds the raw key string used in the remote configuration; the getters take
     * plain strings, so pass getValue() rather than the constant.
     */
    public enum PARAMETER {
        HOME_ORDER("home-carouselOrder-2.0"),
        HOME_ORDER_1_6("home-carouselOrder-1.6"),
        DEFAULT_FRANCHISE("v2.0-home-defaultFranchise"),

        REWARD_GUEST("v2.0-reward-guest"),
        REWARD_REGISTER("v2.0-reward-register"),

        SHOP_VISIBLE_ITEM_1("v2.0-shop-visibleItems1"),
        SHOP_VISIBLE_ITEM_2("v2.0-shop-visibleItems2"),
        SHOP_VISIBLE_ITEM_3("v2.0-shop-visibleItems3"),

        POPUP_SHOP("guestHomeScreenPopup"),

        BOX_BEHAVIOR_BOOK("FuseBoxBehaviorBook"),
        BOX_BEHAVIOR_ANCHOR("FuseBoxBehaviorAnchor"),
        BOX_BEHAVIOR_SHOP("FuseBoxBehaviorShop"),
        BOX_BEHAVIOR_REGISTER("FuseBoxBehaviorRegister"),
        BOX_BEHAVIOR_MANAGE("FuseBoxBehaviorManage"),
        BOX_BEHAVIOR_PRODUCT("FuseBoxBehaviorProduct"),
        BOX_BEHAVIOR_VIDEO("FuseBoxBehaviorVideo"),

        SUBSCRIPTION_SUCCESS("popup-subscribeSuccess"),
        SUBSCRIPTION_SUB_NOW("popup-subscribeNow"),
        BANNER_SHOP_SUB("banner-shop-subscribed"),

        EXPERIENCE_NAME("ExperienceName"),
        BANNER_INDEX("banner-carousel-indices");

        private final String value;

        PARAMETER(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    /*---| Listener |--------------------------------------*/
    private final FuseSDKListener m_FuseListener = new FuseSDKListener() {
        // All callbacks in this listener only write a verbose log entry, except
        // gameConfigurationReceived, which refreshes the cached configuration.
        @Override
        public void sessionStartReceived() {
            Log.v(TAG, "sessionStartReceived");
        }

        @Override
        public void sessionLoginError(FuseError fuseError) {
            Log.v(TAG, "sessionLoginError");
        }

        /*---| Parameters |------------------------------------*/
        @Override
        public void gameConfigurationReceived() {
            Log.v(TAG, "gameConfigurationReceived");

            // The configuration is pulled only while the cache is still null, so the cached map is
            // cleared first to let the received configuration replace it.
            m_GameConfiguration = null;
            // The refetch happens right away, so the new configuration is cached (and dumped in
            // debug) before the next reader asks for a value.
            checkParameters();
        }

        /*---| Account |---------------------------------------*/
        @Override
        public void accountLoginComplete(int accountStatus, String oauthToken) {
            Log.v(TAG, "accountLoginComplete");
        }

        @Override
        public void accountLoginError(String oauthToken, FuseError fuseError) {
            Log.v(TAG, "accountLoginError");
        }

        /*---| Notification |----------------------------------*/
        @Override
        public void notificationAction(String s) {
            Log.v(TAG, "notificationAction");
        }

        @Override
        public void notificationWillClose() {
            Log.v(TAG, "notificationWillClose");
        }


        /*---| Friendship |------------------------------------*/
        @Override
        public void friendAdded(String s, FuseError fuseError) {
            Log.v(TAG, "friendAdded");
        }

        @Override
        public void friendRemoved(String s, FuseError fuseError) {
            Log.v(TAG, "friendRemoved");
        }

        @Override
        public void friendAccepted(String s, FuseError fuseError) {
            Log.v(TAG, "friendAccepted");
        }

        @Override
        public void friendRejected(String s, FuseError fuseError) {
            Log.v(TAG, "friendRejected");
        }

        @Override
        public void friendsMigrated(String s, FuseError fuseError) {
            Log.v(TAG, "friendsMigrated");
        }

        @Override
        public void friendsListUpdated(ArrayList<Player> arrayList) {
            Log.v(TAG, "friendsListUpdated");
        }

        @Override
        public void friendsListError(FuseError fuseError) {
            Log.v(TAG, "friendsListError");
        }


        /*---| Purchase |--------------------------------------*/
        @Override
        public void purchaseVerification(int i, String s, String s2) {
            Log.v(TAG, "purchaseVerification");
        }


        /*---| AdAvailability |--------------------------------*/
        @Override
        public void adAvailabilityResponse(boolean b, int i) {
            Log.v(TAG, "adAvailabilityResponse");
        }

        @Override
        public void adWillClose() {
            Log.v(TAG, "adWillClose");
        }

        @Override
        public void adFailedToDisplay() {
            Log.v(TAG, "adFailedToDisplay");
        }

        @Override
        public void adDidShow(int i, int i2) {
            Log.v(TAG, "adDidShow");
        }


        /*---| RewardedAd |------------------------------------*/
        @Override
        public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
            Log.v(TAG, "rewardedAdCompleteWithObject");
        }


        /*---| OfferWall |-------------------------------------*/
        @Override
        public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {
            Log.v(TAG, "IAPOfferAcceptedWithObject");
        }

        @Override
        public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo) {
            Log.v(TAG, "virtualGoodsOfferAcceptedWithObject");
        }


        /*---| Misc |------------------------------------------*/
        @Override
        public void timeUpdated(Date date) {
            Log.v(TAG, "timeUpdated");
        }

        @Override
        public void didRecieveGCMRegistrationToken(String s) {
            Log.v(TAG, "didRecieveGCMRegistrationToken");
        }
    };

    /*---| Constructor |-----------------------------------*/
    private FuseManager() {
    }

    /**
     * Creates the instance on the first call with no locking.
     */
    public static FuseManager getInstance(){
        if(m_Instance == null)
            m_Instance = new FuseManager();

        return m_Instance;
    }

    /**
     * Start fuse session
     * @param i_CurrentActivity
     */
    public void startSession(Activity i_CurrentActivity){
        // Registering m_FuseListener here is the only way configuration updates reach this class,
        // so parameters refresh automatically only after a session has started.
        FuseSDK.startSession(FUSE_ID, i_CurrentActivity, m_FuseListener, null);
    }

    /**
     * Pause, resume and stop forward straight to FuseSDK; stopSession maps to endSession.
     */
    public void pauseSession(){
        FuseSDK.pauseSession();
    }

    public void resumeSession(AppCompatActivity i_CurrentActivity){
        FuseSDK.resumeSession(i_CurrentActivity);
    }

    public void stopSession(){
        FuseSDK.endSession();
    }

    /**
     * Returns the value parsed as a JSON object and converted to a string map, or null on a
     * missing key, non-object value or parse failure. Example: "{\"a\":\"1\"}" gives {a=1}, while
     * "[1,2]" logs an error and returns null.
     */
    public Map<String, String> getMapFrom(String i_Param){
        String _json = getInstance().getParameter(i_Param);

        if (_json != null) {

            try {
                // nextValue reads only the first JSON value so its type can be checked; the whole
                // string is then parsed again as a JSONObject.
                Object json = new JSONTokener(_json).nextValue();

                if (json instanceof JSONObject){
                    Map<String, String> map = JSONHelper.toMap(new JSONObject(_json));
                    // Logs each converted entry at verbose level before returning the map.
                    Iterator it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        Log.v(TAG, pair.getKey() + ": " + pair.getValue());
                    }

                    return map;
                }else{
                    Log.e(TAG, "Wrong method called, use getListFrom().");
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception : " + e.toString());
            }
        }else{
            Log.w(TAG, "Error : key " + i_Param + " not found.");
        }
        return null;
    }

    /**
     * Array counterpart of getMapFrom: "[\"x\",\"y\"]" gives the list [x, y], while an object
     * value logs an error and returns null.
     */
    public List<String> getListFrom(String i_Param){
        String _json = getParameter(i_Param);

        if (_json != null) {

            try {
                Object json = new JSONTokener(_json).nextValue();

                if (json instanceof JSONArray){
                    return JSONHelper.toList(new JSONArray(_json));
                }else{
                    Log.e(TAG, "Wrong method called, use getMapFrom().");
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception : " + e.toString());
            }
        }else{
            Log.w(TAG, "Error : key " + i_Param + " not found.");
        }
        return null;
    }

    /**
     * Returns the stored string as is, with no JSON parsing; null when the key is in neither map.
     */
    public String getStringFrom(String i_Param){
        return getParameter(i_Param);
    }



    /**
     * Returns a Map for a JSON object value or a List for a JSON array, so callers must check the
     * type with instanceof. Any other top-level value, such as "5", which nextValue reads as a
     * number, falls through to null. The closing separator line is logged only on the paths that
     * return null.
     */
    public Object fetchParam(String i_Param){

        String _json = getParameter(i_Param);

        Log.v(TAG, "---------------------------------------------------------------------------");
        Log.w(TAG, "Seeking : " + i_Param);

        if (_json != null) {

            try {
                Object json = new JSONTokener(_json).nextValue();

                if (json instanceof JSONObject){
                    Map<String, String> map = JSONHelper.toMap(new JSONObject(_json));
                    Iterator it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        Log.v(TAG, pair.getKey() + ": " + pair.getValue());
                    }

                    return map;
                }else if (json instanceof JSONArray){
                    List<String> _list = JSONHelper.toList(new JSONArray(_json));
                    for (String _obj : _list) {
                        Log.v(TAG, _obj);
                    }
                    return _list;
                }
            } catch (Exception e) {
                Log.w(TAG, "Exception : " + e.toString());
            }
        }else{
            Log.w(TAG, "Error : key " + i_Param + " not found.");
        }
        Log.v(TAG, "---------------------------------------------------------------------------");

        return null;
    }



    /*---| Logging |---------------------------------------*/

    public void logDisneyLoginCompleted(boolean i_Success){

        HashMap<String, String> _parameters =  new HashMap<>();
        _parameters.put("Website User", "");
        _parameters.put("New User Login", "");
        _parameters.put("IAP Made", "");

        // Composes "Login Successful" or "Login Unsuccessful" from the flag.
        String i_LogStatus = "Login " + (i_Success ? "Successful" : "Unsuccessful");
    }

    public void logReaderAdded(UserProfile i_Profile){

        HashMap<String, String> _parameters =  new HashMap<>();
        _parameters.put("Days since registration", "");
        _parameters.put("IAP Made", "");
    }

    public void logIapTokens(String i_Product, String i_Price, int i_Tokens){
        HashMap<String, String> _parameters =  new HashMap<>();
        _parameters.put("Token Balance", "");
        _parameters.put("Days Active by User", "");
        _parameters.put("Registered User", "");
        _parameters.put("Price Paid", "");
        _parameters.put("Tokens Given", "");
        _parameters.put("Previous IAP Made", "");
    }

    public void logIapStarterPack(String i_Product, String i_Price){
        HashMap<String, String> _parameters =  new HashMap<>();
        _parameters.put("Token Balance", "");
        _parameters.put("Days Active by User", "");
        _parameters.put("Registered User", "");
        _parameters.put("Price Paid", "");
        _parameters.put("Previous IAP Made", "");
    }

    public void logUnlockBookPopupDismissedForBook(Book i_Book, String i_Source, String i_Style, boolean i_Preview, int i_BookRead, boolean i_didPurchase, boolean getMoreInfo){
        // The attribute map is built only for guests; when DSHProfileHelper reports a logged-in
        // user the method does nothing.
        if (!DSHProfileHelper.isLoggedIn()) {
            HashMap<String, String> _parameters = new HashMap<>();
            _parameters.put("Books Read by Reader", "");
            _parameters.put("Days Read by Reader", "");
            _parameters.put("Showed Preview", "");
            _parameters.put("Registered User", "");
            _parameters.put("Unlock Successful", "");
            _parameters.put("Got More Info", "");
            _parameters.put("IAP Made", "");
        }
    }

    public void logNotEnoughTokensShownFrom(String i_Source, String i_Style, boolean i_hasFamilyCredits){
        // Same guest-only guard as the unlock-popup method.
        if (!DSHProfileHelper.isLoggedIn()) {
            HashMap<String, String> _parameters = new HashMap<>();
            _parameters.put("Books Read by Reader", "");
            _parameters.put("Days Read by Reader", "");
            _parameters.put("Showed Preview", "");
            _parameters.put("Registered User", "");
            _parameters.put("IAP Made", "");
        }
    }

    /*---| Privates |--------------------------------------*/
    private String getParameter(String i_Parameter){

        // Refreshes the cache first, so the first read after a session starts triggers the fetch.
        checkParameters();

        // The configuration wins when both maps hold the key; a key present there with a null
        // value returns null without falling back to m_CacheParameter.
        if (m_GameConfiguration != null && m_GameConfiguration.containsKey(i_Parameter)){
            return m_GameConfiguration.get(i_Parameter);
        } else if (m_CacheParameter != null && m_CacheParameter.containsKey(i_Parameter)){
            return m_CacheParameter.get(i_Parameter);
        }

        return null;
    }

    private void checkParameters(){
        // Fetches only while the map is null, so once a fetch succeeds, later calls do nothing
        // until gameConfigurationReceived clears the map. If the fetch throws, the map stays null
        // and the next read tries again.
        if(m_GameConfiguration == null) {
            try {
                m_GameConfiguration = FuseSDK.getGameConfiguration();
            } catch (NullPointerException npe){
                // Thrown when no fuse session is present
                Log.w(TAG, "Caught " + npe.toString());
            }

            // Numbers entries from 1 and then logs the total, so a three-key configuration logs
            // "1:", "2:", "3:" and then "Found 3 pairs key-value". The catch keeps a logging
            // failure from discarding the fetched map.
            if (DEBUG && m_GameConfiguration != null) {
                try {
                    int i = 0;
                    Iterator it = m_GameConfiguration.entrySet().iterator();
                    while (it.hasNext()) {
                        i++;
                        Map.Entry pair = (Map.Entry)it.next();
                        Log.v(TAG, i + ": " + pair.getKey() + ": " + pair.getValue());
                    }
                    Log.v(TAG, "Found " + i + " pairs key-value");
                } catch (Exception e) {
                    Log.w(TAG, "Exception : " + e.toString());
                }
            }
        }
    }
}
