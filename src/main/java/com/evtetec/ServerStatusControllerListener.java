/*
 * Callback contract for server-status results: each method gets a nullable Error, with a nullable
 * VersionInfo or a non-null country string.
 */
package com.evtetec;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class ServerStatusControllerListener {

    public abstract void OnGetServerStatus(@CheckForNull Error error);

    public abstract void OnGetVersionInfo(@CheckForNull VersionInfo versionInfo, @CheckForNull Error error);

    public abstract void OnGetGeolocate(@Nonnull String country, @CheckForNull Error error);

}
