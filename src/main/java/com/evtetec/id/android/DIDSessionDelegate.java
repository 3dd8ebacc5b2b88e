/*
 * Callback contract for session events. DIDSessionDelegateManager.sendResponse chooses one method
 * per response code and calls it on the main thread, passing a DIDException for failures.
 */
package com.evtetec.id.android;

/**
 * An interface for developers to receive callbacks from the API.
 */
public interface DIDSessionDelegate {
    void onError(DIDException error);
    void onCreate();
    void onUpdate(String responseData);
    void onClose();
    void onLogin();
    void onLogout();
    void onLoginBlueSuccess();
    void onLoginBlueFailure(DIDException error);
    void onRefresh();
    void onReauth();
    void onLowTrust();
    void onOptIn(final String optInResponse);
    void onRefreshGuestDataSuccess();
    void onRefreshGuestDataFailure(DIDException error);
    void onForceTokenRefreshSuccess();
    void onForceTokenRefreshFailure(DIDException error);
}
