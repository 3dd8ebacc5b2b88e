package com.evtetec.id.android;

import com.evtetec.id.android.localization.DIDLocalizationManager;

/**
 * Readable text for the error keys and codes the service and the SDK use, from the localization
 * bundle of the current language; a key the bundle lacks is shown as the key itself.
 */
public final class DIDErrorStrings {

    private DIDErrorStrings() {
    }

    public static String getString(String key) {
        DIDLocalizationManager localizationManager = DIDLocalizationManager.getInstance();
        // Falls back to the key, so an untranslated code still shows text instead of null.
        return localizationManager.hasMessageText(key) ? localizationManager.getMessage(key) : key;
    }
}
