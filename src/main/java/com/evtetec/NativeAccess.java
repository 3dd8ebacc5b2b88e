/*
 * Abstract hooks into the host platform: keychain and cloud user lookup, a parameter lookup and
 * session start, a Wi-Fi check, login-completion logging, and GetIDFV, which returns a String.
 */
package com.evtetec;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class NativeAccess {
    /**
     * Both user lookups may return null according to their annotations, so callers must handle the
     * case of no user.
     */
    public abstract @CheckForNull User GetKeychainUser();
    public abstract boolean CanRetrieveAccountFromCloud();
    public abstract @CheckForNull User RetrieveCurrentUserFromCloud();
    /**
     * The result is annotated non-null, so an implementation returns a String, possibly empty,
     * rather than null for an unknown parameter.
     */
    public abstract @Nonnull String GetFuseParameter(@Nonnull String datoParam);
    public abstract void StartFuseSession();
    public abstract boolean IsWifi();
    public abstract void LogDisneyLoginCompleted(boolean  success);
    public abstract @Nonnull String GetIDFV();
}
