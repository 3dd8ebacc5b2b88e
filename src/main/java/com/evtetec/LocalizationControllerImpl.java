package com.evtetec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * LocalizationController in Java. Store sections: "locales" (the server's locales),
 * "currentLocaleId" (set by SetCurrentLocale) and "resources" (localeId to {lastModified, strings: {name: text}}).
 */
final class LocalizationControllerImpl extends LocalizationController {
    private static final String DEFAULT_CODE = "en_US";

    final RunLoop.Listeners<LocalizationControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: locales and the current locale's resources.
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
        // Locales come first. syncResources looks the current locale up in the stored list, so it
        // needs the fresh one.
        syncLocales();
        syncResources();
    }

    private static void syncLocales() throws Http.Failure {
        JSONArray locales = Http.getArray("locales");
        Store store = Core.store();
        synchronized (store) {
            store.put("locales", locales);
        }
    }

    /** The current locale's strings, when it is one of the server's and changed since they were fetched. */
    private void syncResources() throws Http.Failure {
        LocalizationLocale locale = GetCurrentLocale();
        boolean known = false;
        // A locale that is not in the server's list, such as one built from the device code, has
        // no resources to fetch.
        for (LocalizationLocale l : GetLocales()) known |= l.getId().equals(locale.getId());
        if (!known) return;
        Store store = Core.store();
        synchronized (store) {
            JSONObject cached = store.object("resources").optJSONObject(locale.getId());
            // The cache is reused only when lastModified is equal. Any other value, older or
            // newer, refetches.
            if (cached != null && cached.optLong("lastModified") == locale.getLastModified()) return;
        }
        // The request runs outside the store lock, so other readers are not held up during the
        // network call.
        JSONObject strings = new JSONObject();
        try {
            for (LocalizationResource resource : Json.list(Http.getArray("locales/" + Http.enc(locale.getCode()) + "/resources"), Json::resource)) {
                // When resource names repeat, the last text wins.
                strings.put(resource.getResourceName(), resource.getLocalizedText());
            }
            synchronized (store) {
                // This replaces the whole entry for the locale, so strings removed on the server
                // disappear locally.
                store.object("resources").put(locale.getId(), Json.obj("lastModified", locale.getLastModified(), "strings", strings));
                store.changed();
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void AddLocalizationControllerListener(LocalizationControllerListener localizationControllerListener) {
        mListeners.add(localizationControllerListener);
    }

    @Override
    public void SyncLocalesWithServer() {
        Core.work(() -> {
            Error e = Core.attempt(LocalizationControllerImpl::syncLocales);
            mListeners.post(l -> l.OnSyncLocalesWithServer(e));
        });
    }

    @Override
    public void SyncLocalizationResourcesWithServer() {
        Core.work(() -> {
            Error e = Core.attempt(this::syncResources);
            mListeners.post(l -> l.OnSyncLocalizationResourcesWithServer(e));
        });
    }

    @Override
    public ArrayList<LocalizationLocale> GetLocales() {
        Store store = Core.store();
        synchronized (store) {
            // Each call builds new objects from the stored JSON, so callers cannot change the
            // store through them.
            return Json.list((JSONArray) store.get("locales"), Json::locale);
        }
    }

    /**
     * The locale of the device's code (config localeCode, e.g. "en_US"), else one of its language, else en_US, else one
     * made of the code (en_US when the code is not "ll_CC"): never null, its code always "ll_CC".
     */
    @Override
    public LocalizationLocale GetLocaleWithCurrentCode() {
        String code = Core.config().getLocaleCode();
        if (code == null) code = "";
        ArrayList<LocalizationLocale> locales = GetLocales();
        // The match order is exact code, then any locale of the same language ("fr" or "fr_CA"
        // matches "fr_FR"), then en_US, then a built locale.
        for (LocalizationLocale locale : locales) if (locale.getCode().equals(code)) return locale;
        if (code.length() >= 2) {
            for (LocalizationLocale locale : locales) if (locale.getCode().startsWith(code.substring(0, 2) + "_")) return locale;
        }
        for (LocalizationLocale locale : locales) if (locale.getCode().equals(DEFAULT_CODE)) return locale;
        // A code with a suffix keeps it: "de_DE.UTF-8" is used as is, while "de" or "" becomes
        // en_US.
        if (!code.matches("[a-z]{2}_[A-Z]{2}.*")) code = DEFAULT_CODE;
        // The built locale uses the code as id and name, with lastModified 0.
        return new LocalizationLocale(code, code, code, 0);
    }

    @Override
    public LocalizationLocale GetCurrentLocale() {
        Store store = Core.store();
        String id;
        synchronized (store) {
            id = store.string("currentLocaleId");
        }
        // With no stored id, or one the server no longer lists, the choice falls back to the
        // device code.
        for (LocalizationLocale locale : GetLocales()) if (locale.getId().equals(id)) return locale;
        return GetLocaleWithCurrentCode();
    }

    @Override
    public void SetCurrentLocale(LocalizationLocale locale) {
        Store store = Core.store();
        synchronized (store) {
            store.put("currentLocaleId", locale.getId());
        }
        // The fetch runs on a worker, so the new locale's strings may not be available yet when
        // this returns.
        SyncLocalizationResourcesWithServer();
    }

    @Override
    public HashMap<String, String> GetLocalizationResources(LocalizationLocale locale) {
        HashMap<String, String> map = new HashMap<>();
        // A null locale, or missing resources or strings, gives an empty map, never null.
        if (locale == null) return map;
        Store store = Core.store();
        synchronized (store) {
            JSONObject resources = (JSONObject) store.get("resources");
            JSONObject cached = resources == null ? null : resources.optJSONObject(locale.getId());
            JSONObject strings = cached == null ? null : cached.optJSONObject("strings");
            if (strings == null) return map;
            for (Iterator<String> names = strings.keys(); names.hasNext(); ) {
                String name = names.next();
                // Json.str turns a JSON null text into "".
                map.put(name, Json.str(strings, name));
            }
        }
        return map;
    }
}
