package com.obsazo.dsh_64.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtetec.User;

/**
 * Helper class for android Sharedpreferences to save and retrieve user profile informations.
 */
public class SharedPrefHelper {


    /////////////////////////////////////////////////////////////////
    //////////////////////////    GLOBAL CONSTANTS     /////////////
    ////////////////////////////////////////////////////////////////

    //global keys
    public static final String SHARED_PREF_NAME = "DisneyStoryCentral";

    /**
     * Global keys are shared by all profiles; per-profile keys go through concatenateKeyUserId.
     */
    public static final String KEY_USER_ID = "user_id";

    public static final String KEY_IAB_SHOWN = "key_iab_shown";
    public static final String KEY_CURRENT_LOCALE = "key_current_locale";

    //those keys must be appended the profileId to match user
    public static final String KEY_BOOK_OPEN_COUNT = "key_book_open_count";

    //tutorial keys
    public static final String KEY_TUTORIAL_TRASH = "key_tutorial_trash";
    public static final String KEY_TUTORIAL_DROPDOWN = "key_tutorial_dropdown";
    //tutorial keys
    public static final String KEY_TUTORIAL_MANAGE_READER = "key_tutorial_manage_reader";


    public static final String KEY_RATE_APP = "key_rate_app";

    public static final String KEY_PUSH_SHOWN = "key_push_notif_shown";

    public static final String KEY_TEST = "key_test";

    /////////////////////////////////////////////////////////////////
    //////////////////////////    GLOBAL COMMON METHODS    //////////
    ////////////////////////////////////////////////////////////////

    /**
     * Clears all of the shared Preferences Data associated with this app.
     * @param i_Context the Android Context.
     */
    public static void clear(Context i_Context) {
        // Removes every key in this file, both global and per-profile.
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.clear();
        // commit writes synchronously and blocks the caller until the disk write ends.
        editor.commit();
    }

    /**
     * Store a string in shared preferences.
     * @param i_Context the Android Context.
     * @param i_Key the key of the object to store.
     * @param i_Value the string to store.
     */
    public static void putString(Context i_Context, String i_Key, String i_Value) {
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(i_Key, i_Value);
        editor.commit();
    }

    /**
     * Store an integer in shared preferences.
     * @param i_Context the Android Context.
     * @param i_Key the key of the object to store.
     * @param i_Value the integer to store.
     */
    public static void putInt(Context i_Context, String i_Key, int i_Value) {
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(i_Key, i_Value);
        editor.commit();
    }

    /**
     * Store a boolean object in shared preferences.
     * @param i_Context the Android Context.
     * @param i_Key the key of the object to store.
     * @param i_Value the boolean to store.
     */
    public static void putBoolean(Context i_Context, String i_Key, boolean i_Value) {
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();


        editor.putBoolean(i_Key, i_Value);
        editor.commit();
    }

    /**
     * Get the string saved with the provided key.
     * @param i_Context the Android Context.
     * @param i_Key the key to find the object with.
     * @param i_DefaultValue the value to return if no key is associated with the object.
     * @return The string saved with a key, or the default value if key invalid.
     */
    public static String getString(Context i_Context, String i_Key, String i_DefaultValue) {
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return sharedPref.getString(i_Key, i_DefaultValue);
    }

    /**
     * Get the integer saved with the provided key.
     * @param i_Context the Android Context.
     * @param i_Key the key to find the object with.
     * @param i_DefaultValue the value to return if no key is associated with the object.
     * @return The integer saved with a key, or the default value if key invalid.
     */
    public static int getInt(Context i_Context, String i_Key, int i_DefaultValue) {
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return sharedPref.getInt(i_Key, i_DefaultValue);
    }

    /**
     * Get the boolean saved with the provided key.
     * @param i_Context the Android Context.
     * @param i_Key the key to find the object with.
     * @param i_DefaultValue the value to return if no key is associated with the object.
     * @return The boolean saved with a key, or the default value if key invalid.
     */
    public static boolean getBoolean(Context i_Context, String i_Key, boolean i_DefaultValue) {
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(i_Key, i_DefaultValue);
    }


    /////////////////////////////////////////////////////////
    ////////////////////////// Methods  ////////////////////
    ////////////////////////////////////////////////////////

    public String userToString(User i_User) {
        // Always returns an empty string.
        String toString = "";

        //Return the string representation of the object that will be saved.
        return toString;
    }

    public User stringToUser(String i_String) {
        // Always returns null.
        User user = null;

        return user;
    }

    /**
     * Method called to determine if a promo should be showed or not for this user.
     *
     * @param i_Context the android context to use.
     * @param i_BannerId the id of the banner to check against.
     * @return true if the banner can be shown.
     */
    public static boolean shouldDisplayPromo(Context i_Context, String i_BannerId) {
        SharedPreferences pref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The banner id is used directly as a key, so it must not collide with the named keys;
        // unseen banners default to true.
        return pref.getBoolean(i_BannerId, true);
    }

    /**
     * Call when displaying that promo, the promo will not display again on that book.
     *
     * @param i_Context the android context.
     * @param i_BannerId the id of the banner that was showen.
     */
    public static void hasDisplayedPromo(Context i_Context, String i_BannerId) {
        SharedPreferences sharedPref = i_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Stored once as false, the banner is never shown again until clear is called.
        editor.putBoolean(i_BannerId, false);
        editor.commit();
    }
}
