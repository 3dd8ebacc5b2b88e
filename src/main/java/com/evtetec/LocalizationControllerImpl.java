package com.evtetec;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * LocalizationController in Java (notes/core.md 3.4); issue 3 fills the method bodies.
 */
final class LocalizationControllerImpl extends LocalizationController {
    final RunLoop.Listeners<LocalizationControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: locales and the current locale's resources (step 5).
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
    }

    @Override
    public void AddLocalizationControllerListener(LocalizationControllerListener localizationControllerListener) {
        mListeners.add(localizationControllerListener);
    }

    @Override
    public void SyncLocalesWithServer() {
    }

    @Override
    public void SyncLocalizationResourcesWithServer() {
    }

    @Override
    public ArrayList<LocalizationLocale> GetLocales() {
        return new ArrayList<>();
    }

    @Override
    public LocalizationLocale GetLocaleWithCurrentCode() {
        return null;
    }

    @Override
    public LocalizationLocale GetCurrentLocale() {
        return null;
    }

    @Override
    public void SetCurrentLocale(LocalizationLocale locale) {
    }

    @Override
    public HashMap<String, String> GetLocalizationResources(LocalizationLocale locale) {
        return new HashMap<>();
    }
}
