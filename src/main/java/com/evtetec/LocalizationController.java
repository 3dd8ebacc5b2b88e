/*
 * Manages localization. A caller adds a LocalizationControllerListener, starts syncs of locales
 * and of localization resources, reads the locale list and current locale, sets the current
 * locale, and fetches a locale's strings as a String-to-String HashMap. The sync methods return
 * nothing, and the listener declares a matching callback for each one, taking a nullable Error.
 * Unlike DbAccess, DownloadQueue and EventUpdater, this class declares no factory, so an instance
 * can only come from a subclass. CppProxy forwards every call to a native method along with its
 * handle.
 */
package com.evtetec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class LocalizationController {
    /**
     * Named Add rather than Set, and accepts null according to its annotation. Whether earlier
     * listeners are kept is left to the implementation.
     */
    public abstract void AddLocalizationControllerListener(@CheckForNull LocalizationControllerListener localizationControllerListener);
    public abstract void SyncLocalesWithServer();
    public abstract void SyncLocalizationResourcesWithServer();

    /**
     * Annotated non-null, so an implementation reports having no locales with an empty list rather
     * than null.
     */
    public abstract @Nonnull ArrayList<LocalizationLocale> GetLocales();
    /**
     * Both this method and GetCurrentLocale may return null, so callers must handle having no
     * locale at all.
     */
    public abstract @CheckForNull LocalizationLocale GetLocaleWithCurrentCode();
    public abstract @CheckForNull LocalizationLocale GetCurrentLocale();
    public abstract void SetCurrentLocale(@Nonnull LocalizationLocale locale);
    /**
     * Returns a plain String map rather than LocalizationResource objects, so the resource id,
     * name and font size are not part of this result.
     */
    public abstract @Nonnull HashMap<String, String> GetLocalizationResources(@Nonnull LocalizationLocale locale);

    private static final class CppProxy extends LocalizationController
    {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;
        private CppProxy(long nativeRef)
        {
            // Rejecting zero here guarantees every native call below receives a nonzero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet makes destroy idempotent: only the first call reaches nativeDestroy.
            if (destroyed.getAndSet(true)) return;
            nativeDestroy(nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Frees the native object if the proxy is collected without an explicit destroy. The
            // destroyed flag prevents a second free.
            destroy();
            super.finalize();
        }

        @Override
        public void AddLocalizationControllerListener(LocalizationControllerListener localizationControllerListener)
        {
            // Enforced only with assertions enabled. Without -ea a destroyed proxy still forwards
            // to native code.
            assert !destroyed.get() : "trying to use a destroyed object";
            native_AddLocalizationControllerListener(this.nativeRef, localizationControllerListener);
        }
        private native void native_AddLocalizationControllerListener(long _nativeRef, LocalizationControllerListener localizationControllerListener);

        @Override
        public void SyncLocalesWithServer()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_SyncLocalesWithServer(this.nativeRef);
        }
        private native void native_SyncLocalesWithServer(long _nativeRef);

        @Override
        public void SyncLocalizationResourcesWithServer()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_SyncLocalizationResourcesWithServer(this.nativeRef);
        }
        private native void native_SyncLocalizationResourcesWithServer(long _nativeRef);

        @Override
        public @Nonnull ArrayList<LocalizationLocale> GetLocales()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            // The list comes straight from native code, and this wrapper neither copies nor checks
            // it.
            return native_GetLocales(this.nativeRef);
        }
        private native @Nonnull ArrayList<LocalizationLocale> native_GetLocales(long _nativeRef);

        @Override
        public @CheckForNull LocalizationLocale GetLocaleWithCurrentCode()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_GetLocaleWithCurrentCode(this.nativeRef);
        }
        private native @CheckForNull LocalizationLocale native_GetLocaleWithCurrentCode(long _nativeRef);


        @Override
        public @CheckForNull LocalizationLocale GetCurrentLocale()
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_GetCurrentLocale(this.nativeRef);
        }
        private native @CheckForNull LocalizationLocale native_GetCurrentLocale(long _nativeRef);

        @Override
        public void SetCurrentLocale(LocalizationLocale locale)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_SetCurrentLocale(this.nativeRef, locale);
        }
        private native void native_SetCurrentLocale(long _nativeRef, LocalizationLocale locale);

        @Override
        public @Nonnull HashMap<String, String> GetLocalizationResources(LocalizationLocale locale)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            // The map is returned exactly as native code builds it, with no defensive copy in
            // Java.
            return native_GetLocalizationResources(this.nativeRef, locale);
        }
        private native @Nonnull HashMap<String, String> native_GetLocalizationResources(long _nativeRef, LocalizationLocale locale);
    }
}
