package com.obsazo.dsh_64.helpers;

import android.os.Debug;
import android.util.Log;

import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Avatar;
import com.evtetec.ProfileRank;
import com.evtetec.User;
import com.evtetec.UserProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Random;

import org.json.JSONObject;

/**
 * Public class containing all common static methods to get common informations.
 */
public class DSHContentHelper {

    /////////////////////////////////////////////////////////
    //////////////////////////  Constants  //////////////////
    ////////////////////////////////////////////////////////

    private static final String TAG = "ContentHelper";

    public static final String CDN_PATH = "https://static.fables.example";

        public static String WEBVIEW_PATH = "https://fables.example/";

    /////////////////////////////////////////////////////////
    //////////////////////////  Methods  ////////////////////
    ////////////////////////////////////////////////////////

    public static String generateRandomString(){
        // A new unseeded Random per call; fine for display names, not for anything needing
        // unpredictability.
        Random rand = new Random();
        String characters = "abcdefghijklmnopqrstuvwxyz";
        // nextInt(8) gives 0..7, so the length is 5 to 12 letters.
        int length = rand.nextInt(8) + 5;

        char[] text = new char[length];
        for (int i = 0; i < length; i++)
        {
            text[i] = characters.charAt(rand.nextInt(characters.length()));
        }
        return new String(text);
    }

    public static void logHeap() {
        Double afterUsedMem;
        Double afterTotalHeapSize;
        Double afterFreeHeapSize;

        // Bytes divided by 1048576 give mebibytes.
        afterUsedMem = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1048576));
        afterTotalHeapSize = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        afterFreeHeapSize = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

    }

    public static String generateRandomColor() {
        Random rand = new Random();
        // Range is 0..0xfffffe as a decimal string, not a hex colour; 0xffffff itself is never
        // produced.
        return String.valueOf(rand.nextInt(0xffffff));
    }

    public static int mod(int k, int n) {
        // Result is always in 0..n-1 even for negative k, e.g. mod(-1, 5) is 4; n of 0 throws
        // ArithmeticException.
        return (k % n + n) % n;
    }

    /////////////////////////////////////////////////////////
    ////////////////////////// COMMON Getters  ////////////////////
    ////////////////////////////////////////////////////////

    /**
     * Call to get the current user record.
     *
     * @return the current user record.
     */
    public static User getCurrentUser() {
        return RefManager.getInstance().getUserController().GetCurrentUser();
    }

    /**
     * Call to get the current user profile record.
     *
     * @return the current user profile record.
     */
    public static UserProfile getCurrentUserProfile() {
        return RefManager.getInstance().getUserController().GetCurrentUserProfile();
    }

    /**
     * Call to get the main user profile record.
     *
     * @return the main user profile record.
     */
    public static UserProfile getMainUserProfile() {
        return RefManager.getInstance().getUserController().GetMainUserProfile();
    }

    public static ProfileRank getCurrentRank() {
        //we need to find the profile rank of the current user profile
        UserProfile _userProfile                = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        // Throws NullPointerException when there is no current profile.
        ProfileRank _currentRank                = RefManager.getInstance().getUserController().GetProfileRank(_userProfile.getRankId());

        return _currentRank;
    }

    public static ProfileRank getNextRank() {
        //we need to find the profile rank of the current user profile
        UserProfile _userProfile                = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        ProfileRank _currentRank                = RefManager.getInstance().getUserController().GetProfileRank(_userProfile.getRankId());
        // Also throws when the current rank lookup returns null.
        ProfileRank _nextRank                   = RefManager.getInstance().getUserController().GetNextProfileRank(_currentRank.getId());

        return _nextRank;
    }

    /**
     * Returns the avatar selected by the current user profile.
     *
     * @return the avatar of the current user profile.
     */
    public static Avatar getCurrentAvatar() {
        //we need to find the avatar of the current user profile
        UserProfile _userProfile                = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        // Throws NullPointerException when there is no current profile.
        Avatar _avatar                          = RefManager.getInstance().getAvatarController().GetAvatar(_userProfile.getAvatarId());
        return _avatar;
    }

    /**
     * Called to get the primary color for the current user profile.
     *
     * @return A string reperesenting the primary color for the current user profile.
     */
    public static String getPrimaryColor() {
        //we need to find the primary color of the current user profile
        UserProfile _userProfile                = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        String primaryColor;


        // White is the fallback for a missing profile or avatar.
        if (_userProfile == null) {
            primaryColor = "#FFFFFF";
        } else {
            Avatar _avatar                          = RefManager.getInstance().getAvatarController().GetAvatar(_userProfile.getAvatarId());
            if (_avatar == null) {
                primaryColor = "#FFFFFF";
            } else {
                // The avatar colour is stored without the leading hash.
                primaryColor = "#" + _avatar.getPrimaryColor();
            }
        }

        return primaryColor;
    }

    /**
     * Call to get the primary color for an Avatar.
     *
     * @param i_Id
     * @return Returns the primary color for an avatar.
     */
    public static String getPrimaryColorForAvatarId(String i_Id) {
        Avatar _avatar = RefManager.getInstance().getAvatarController().GetAvatar(i_Id);
        return (_avatar == null)?"#FFFFFF":("#" + _avatar.getPrimaryColor());
    }

    /**
     * Call to get an avatars icon.
     * @param i_Id The id of the Avatar to get the icon for.
     * @return A byte[] containing the image.
     */
    public static byte[] getIconForAvatarId(String i_Id) {
        Avatar _avatar = RefManager.getInstance().getAvatarController().GetAvatar(i_Id);
        // The avatar may be null when the id is unknown; what GetAvatarIcon does with that is up
        // to the controller.
        return RefManager.getInstance().getAvatarController().GetAvatarIcon(_avatar);
    }

    /**
     * Call to get an the path for an avatar icon.
     * @param i_Avatar The avatar to get the icon of.
     * @return The string representing the url for the avatar icon.
     */
    public static String getIconPathForAvatar(Avatar i_Avatar) {

        return CDN_PATH + "/avatars/" + i_Avatar.getId() + "/assets/avatar.jpg";
    }

    /**
     * Call to get an the path for an avatar hero.
     * @param i_Avatar The avatar to get the hero of.
     * @return The string representing the url for the avatar hero.
     */
    public static String getHeroPathForAvatar(Avatar i_Avatar) {

        return CDN_PATH +  "/avatars/" + i_Avatar.getId() + "/assets/hero.png";
    }

    /**
     * Call to get the path for an avatar background.
     * @param i_Avatar The avatar to get the backgound image of.
     * @return The url of the background image for an avatar.
     */
    public static String getBackgroundPathForAvatar(Avatar i_Avatar) {
        return (CDN_PATH + "/avatars/" + i_Avatar.getId() + "/assets/hero_background-ipad.jpg");
    }

    /**
     * Call to get the path for a carousel background image.
     * @param i_CarouselId The carousel Id.
     * @return The url of the background image (xhdpi png).
     */
    public static String getBackgroundPathForCarouselIdHiRes(String i_CarouselId) {
        return CDN_PATH + "/carousels/" + i_CarouselId + "/background/background_xhdpi.png";
    }

    /**
     * Call to get the path for a carousel video.
     * @param i_CarouselId The carousel Id.
     * @return The url of the carousel video (mp4).
     */
    public static String getVideoPathForCarouselIdHiRes(String i_CarouselId) {
        return CDN_PATH + "/carousels/" + i_CarouselId + "/video/video.mp4";
    }

    /**
     * Call to get the trophy image path for an achievement.
     *
     * @param i_AchievementId the achievement Id to get the trophy for
     * @return the url of the trophy image for the achievement.
     */
    public static String getTrophyPathForAchievementId(String i_AchievementId) {

        return CDN_PATH + "/achievements/" + i_AchievementId + "/assets/trophy-xhdpi.png";
    }

    /**
     * Call to get the icon of the avatar selected by the current user profile.
     *
     * @return the avatar icon, null if there is no current profile or avatar.
     */
    public static byte[] getProfileAvatarIcon() {
        UserProfile _userProfile                = RefManager.getInstance().getUserController().GetCurrentUserProfile();
        byte[] avatarIcon = null;
        if (_userProfile != null) {
            Avatar _avatar                          = RefManager.getInstance().getAvatarController().GetAvatar(_userProfile.getAvatarId());
            if (_avatar != null) {
                avatarIcon = RefManager.getInstance().getAvatarController().GetAvatarIcon(_avatar);
            }
        }
        return avatarIcon;
    }

    /**
     * Call to check if a user is subscribed or not.
     *
     * @return true if the user is subscribed.
     */
    public static boolean isUserSubscribed() {
        // Throws NullPointerException when no current user is set.
        return RefManager.getInstance().getUserController().GetCurrentUser().getSubscriber();
    }

    /**
     * Call to check if a user is vip or not.
     *
     * @return true if the user is vip.
     */
    public static boolean isUserVIP() {
        return RefManager.getInstance().getUserController().GetCurrentUser().getVip();
    }

    /**
     * Calls to append the profileId of a UserProfile to the KEY, and return the key used when storing on a per user profile basis.
     *
     * @param i_Key The base key to append the profileId to.
     * @return returns string with ProfileId + "-" + i_Key.
     */
    public static String concatenateKeyUserId(String i_Key) {
        String newKey = i_Key;

        UserProfile profile = DSHContentHelper.getCurrentUserProfile();
        if (profile != null)
        {
            // Per-profile keys look like profileId-key; without a profile the bare key is used, so
            // data is shared.
            newKey = profile.getProfileId() + "-" + i_Key;
        }
        return newKey;
    }

    /**
     * Call to get the queried value out of a url.
     *
     * @param i_Key the key to get the query value for.
     * @param i_Url the url to parse the query string on.
     * @return the query value, null if no key was found (or no value for that key).
     */
    public static String getValueFromQuery(String i_Key, String i_Url) {
        try {
            String value = null;

            // Only the part after the first question mark is read; a fragment after it stays in
            // the last value.
            String[] urlParts = i_Url.split("\\?");
            if (urlParts.length > 1) {

                String query = urlParts[1];
                for (String param : query.split("&")) {
                    // A parameter without = yields a one-element pair and is skipped as having no
                    // value.
                    String pair[] = param.split("=");
                    // Keys and values are decoded separately, so an encoded & or = inside them
                    // does not split the pair.
                    String key = URLDecoder.decode(pair[0], "UTF-8");

                    if(key.equals(i_Key) && pair.length>1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                        break;
                    }
                }
            }
            return value;
        } catch (UnsupportedEncodingException e) {
            Log.w("DSHContentHelper", e.toString());
            // UTF-8 is always supported, so this branch is not expected to run.
            return null;
        }
    }

    /**
     * Call to generate a user from a json object. NOTE : this method updates only the following values : firstName / lastName / email / swid
     *
     * @param i_JSON The JSON object to parse the info from.
     * @return The new User object with info updated (user might be null if failed).
     */
    public static User userFromJSON(JSONObject i_JSON) {
        User user = null;

        // Fields other than name, email and swid are copied from the current user; no current user
        // makes the catch return null.
        User _RealUser = DSHContentHelper.getCurrentUser();

        try {
            String firstname = i_JSON.getString("firstName");
            String lastname = i_JSON.getString("lastName");
            String mail = i_JSON.getString("email");
            String swid = i_JSON.getString("swid");

            // The swid is stored without its braces.
            swid = swid.replace("{","");
            swid = swid.replace("}","");

            // Any missing JSON field lands in the catch and the method returns null.
            user = new User(_RealUser.getUserId(), swid, _RealUser.getGuestId(), firstname, lastname, _RealUser.getDetectedCountry(), mail, _RealUser.getItemBundleId(), _RealUser.getTokenSpent(), _RealUser.getRegistrationDate(),
                    _RealUser.getIsCodeRedeemed(), _RealUser.getIsWebsiteUser(), _RealUser.getIsNewUser(), _RealUser.getRedeemedProjects(), _RealUser.getSubscriber(), _RealUser.getVip(), _RealUser.getMerged(), _RealUser.getIsIapmade(), _RealUser.getIsInactive());
        } catch (Exception e) {
            Log.w("DSHContentHelper", e.toString());
        }


        return user;
    }
}
