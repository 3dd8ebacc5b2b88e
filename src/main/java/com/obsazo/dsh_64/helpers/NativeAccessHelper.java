package com.obsazo.dsh_64.helpers;

import com.obsazo.dsh_64.managers.ConnectionManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.evtetec.NativeAccess;
import com.evtetec.User;

import javax.annotation.Nonnull;

/**
 * <code>NativeAccessHelper</code> This is an implementation of the iOS NativeAccess class. The provide methods to be called natively within the Android Library.
 */
public class NativeAccessHelper extends NativeAccess {

    /**
     * <code>GetKeychainUser</code> Gets an iOS Keychain user object. This is specific to Apple iOS platform only, therefore must be disregarded completely.
     *
     * @return always null on Android.
     */
    @Override
    public User GetKeychainUser() {
        //android specifics, this method is useless here.
        return null;
    }

    @Override
    public boolean CanRetrieveAccountFromCloud() {
        return false;
    }

    @Override
    public User RetrieveCurrentUserFromCloud() {
        return null;
    }

    @Override
    public String GetIDFV() {
        // An empty string is reported while the user is logged out.
        return ProfileManager.getInstance().isUserLoggedOut() ? "" : ProfileManager.getInstance().getAdvertisingId();
    }

    /**
     * <code>StartFuseSession</code> Starts a Fuse session; does nothing on Android.
     */
    @Override
    public void StartFuseSession() {
        //No fuse for now
    }

    /**
     * Always empty, never null, to honour the Nonnull contract.
     */
    @Override
    @Nonnull
    public String GetFuseParameter(@Nonnull String key) {
        //No fuse for now
        return "";
    }

    @SuppressWarnings("unused")
    @Override
    public void LogDisneyLoginCompleted(boolean success) {
        FuseManager.getInstance().logDisneyLoginCompleted(success);
    }

    @Override
    public boolean IsWifi() {
        return ConnectionManager.getInstance().isWifi();
    }
}
