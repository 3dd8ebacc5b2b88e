/*
 * Stand-in for the ad and analytics SDK's session (com.fusepowered.FuseSDK). A session serves the
 * app's game configuration, which here is read from the data file game_configuration.json beside
 * this class (home screen order, shop items, banners, default character, reward bundles, popups):
 * each top-level key becomes one entry, a JSON object or array value kept as its JSON text. The
 * events the app registers (login, purchases, currency, gender) are logged.
 */
package com.fusepowered;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fusepowered.util.Gender;
import com.fusepowered.util.VerifiedPurchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class FuseSDK {

    private static final String TAG = "FuseSDK";
    private static final String GAME_CONFIGURATION_FILE = "game_configuration.json";

    /** Null while no session has started. */
    private static HashMap<String, String> s_GameConfiguration;

    /**
     * Starts the session: the configuration is read at once, and the listener is told on the main
     * thread that the session started and the configuration arrived (if it could be read).
     */
    public static void startSession(String i_AppId, Activity i_Activity, final FuseSDKListener i_Listener,
                                    HashMap<String, String> i_Options) {
        Log.i(TAG, "startSession " + i_AppId);
        final HashMap<String, String> _configuration = readGameConfiguration();
        synchronized (FuseSDK.class) {
            s_GameConfiguration = _configuration;
        }
        if (i_Listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    i_Listener.sessionStartReceived();
                    if (_configuration != null) {
                        i_Listener.gameConfigurationReceived();
                    }
                }
            });
        }
    }

    public static void pauseSession() {
        Log.i(TAG, "pauseSession");
    }

    public static void resumeSession(Activity i_Activity) {
        Log.i(TAG, "resumeSession");
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
        synchronized (FuseSDK.class) {
            s_GameConfiguration = null;
        }
    }

    /**
     * A copy of the configuration, or null when no session is running.
     */
    public static synchronized HashMap<String, String> getGameConfiguration() {
        return s_GameConfiguration == null ? null : new HashMap<String, String>(s_GameConfiguration);
    }

    public static void emailLogin(String i_Email, String i_Alias) {
        Log.i(TAG, "emailLogin " + i_Email + " (" + i_Alias + ")");
    }

    public static void registerInAppPurchase(VerifiedPurchase i_Purchase) {
        Log.i(TAG, "registerInAppPurchase " + i_Purchase);
    }

    public static void registerCurrency(int i_Type, int i_Balance) {
        Log.i(TAG, "registerCurrency type " + i_Type + " balance " + i_Balance);
    }

    public static void registerGender(Gender i_Gender) {
        Log.i(TAG, "registerGender " + i_Gender);
    }

    private static HashMap<String, String> readGameConfiguration() {
        try (InputStream _in = FuseSDK.class.getResourceAsStream(GAME_CONFIGURATION_FILE)) {
            if (_in == null) {
                Log.e(TAG, GAME_CONFIGURATION_FILE + " not found");
                return null;
            }
            ByteArrayOutputStream _out = new ByteArrayOutputStream();
            byte[] _buffer = new byte[4096];
            int _read;
            while ((_read = _in.read(_buffer)) > 0) {
                _out.write(_buffer, 0, _read);
            }
            JSONObject _json = new JSONObject(_out.toString("UTF-8"));
            HashMap<String, String> _configuration = new HashMap<String, String>();
            Iterator<String> _keys = _json.keys();
            while (_keys.hasNext()) {
                String _key = _keys.next();
                _configuration.put(_key, _json.get(_key).toString());
            }
            return _configuration;
        } catch (IOException | JSONException e) {
            Log.e(TAG, GAME_CONFIGURATION_FILE + " could not be read: " + e);
            return null;
        }
    }
}
