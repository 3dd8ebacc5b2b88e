/*
 * Reacts to callbacks from the identity session SDK, and most of the callbacks are empty. Login
 * and logout change app-wide state. On login, a static flag on ContentManager is set. On logout,
 * that flag is set, the profile is marked as logged out, the user controller is logged out and the
 * app is initialized again. Errors and close events are written to the verbose log.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.InitializationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDSessionDelegate;

public class DSHDIDSessionDelegateImpl implements DIDSessionDelegate
{
    private final String TAG = "DIDSessionDelegateImpl";

    /**
     * Starts false in the constructor and is read only in onClose.
     */
    private boolean m_didLogin;

    public DSHDIDSessionDelegateImpl()
    {
        m_didLogin = false;
    }

    /**
     * Triggered when user successfully logged-in
     */
    @Override
    public void onLogin()
    {
        Log.v(TAG, "onLogin");

        // Static flag on ContentManager, visible to any code in the process; onLogout sets it too.
        ContentManager.LOGIN_DONE = true;
    }

    @Override
    public void onCreate()
    {

    }

    /**
     * Triggered when user successfully logged-out
     */
    @Override
    public void onLogout()
    {
        Log.v(TAG, "onLogout");

        ContentManager.LOGIN_DONE = true;
        // The profile is flagged as logged out before the user controller's Logout and the
        // re-initialization run, so code started by those later calls can already read the flag.
        ProfileManager.getInstance().setUserLoggedOut(true);
        RefManager.getInstance().getUserController().Logout();
        // Runs the app's initialization from the start again once the user controller has logged
        // out.
        InitializationManager.getInstance().initializeApp();
    }

    @Override
    public void onReauth()
    {

    }
    @Override
    public void onRefresh()
    {

    }

    @Override
    public void onError(DIDException exception)
    {
        // getMessage() can return null; string concatenation then logs the text "null".
        Log.v(TAG, "onError: " + exception.getMessage());
    }

    @Override
    public void onForceTokenRefreshSuccess() {

    }

    @Override
    public void onForceTokenRefreshFailure(DIDException exception) {

    }

    @Override
    public void onOptIn(String optinList) {

    }

    @Override
    public void onUpdate(String delta) {

    }

    @Override
    public void onLowTrust() {

    }

    @Override
    public void onRefreshGuestDataSuccess() {

    }

    @Override
    public void onRefreshGuestDataFailure(DIDException exception) {

    }

    @Override
    public void onLoginBlueSuccess() {

    }

    @Override
    public void onLoginBlueFailure(DIDException exception) {

    }

    @Override
    public void onClose() {
        Log.v(TAG, "onClose()");
        if (m_didLogin) {

        }
    }
}
