package com.evtetec.id.android.localization;

import android.util.Log;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native messages of the SDK in the configured language. The bundles are the raw resources
 * did_<language>_<country>.json (for example did_en_us.json for en-US), each a JSON object of
 * message keys to text. Like the environment table they are read through the class loader, so no
 * Context is needed; a language without a bundle falls back to the default one, and with no
 * bundle at all there are no messages.
 */
public class DIDLocalizationManager {

    private static final String TAG = DIDLocalizationManager.class.getSimpleName();
    private static final String BUNDLE_PATH_FORMAT = "res/raw/did_%s.json";

    /**
     * Created with the class, so getInstance needs no locking.
     */
    private static final DIDLocalizationManager INSTANCE = new DIDLocalizationManager();

    /**
     * Volatile, and load swaps in a whole new object, so a reader on another thread sees either
     * the old bundle or the new one. It starts empty, so lookups before load find no text instead
     * of failing.
     */
    private volatile JSONObject messages = new JSONObject();

    private DIDLocalizationManager() {
    }

    public static DIDLocalizationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the bundle of DIDSessionConfig's current language preference.
     */
    public void load() {
        String language = DIDSessionConfig.getLanguagePreference();
        // A missing or empty preference goes straight to the default bundle.
        JSONObject bundle = DIDUtils.isNullOrEmpty(language) ? null : readBundle(language);
        if (bundle == null) {
            bundle = readBundle(DIDSessionConfig.getDefaultLanguagePreference());
        }
        // With no bundle at all, every key reads as having no text.
        messages = bundle != null ? bundle : new JSONObject();
    }

    public boolean hasMessageText(String key) {
        // A key whose text is the empty string counts as having none.
        return key != null && !DIDUtils.isNullOrEmpty(messages.optString(key, null));
    }

    public String getMessage(String key) {
        return key == null ? null : messages.optString(key, null);
    }

    private static JSONObject readBundle(String language) {
        // Lower-cased with Locale.US, so the device locale cannot change the letters; dashes
        // become underscores, so "en-US" reads res/raw/did_en_us.json.
        String path = String.format(BUNDLE_PATH_FORMAT, language.toLowerCase(Locale.US).replace('-', '_'));
        InputStream in = DIDLocalizationManager.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            Log.w(DIDLogger.tag(TAG), "No localization bundle at " + path);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Read whole, then decoded as UTF-8 before parsing.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // A bundle that cannot be read or parsed counts as missing, so load falls back to the
            // default one.
            DIDLogger.logException(TAG, e);
            return null;
        } finally {
            // Closed on every path; a failure to close is only logged.
            try {
                in.close();
            } catch (IOException e) {
                DIDLogger.logException(TAG, e);
            }
        }
    }
}
