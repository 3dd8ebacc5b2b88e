package com.evtetec.id.android.localdata.sso;

import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategy;

import org.json.JSONObject;

/**
 * Callbacks for SSO login and logout flow that an implementation routes to the session and storage
 * layers.
 */
public interface DIDSSOLoginManagerDelegate {

    /**
     * Receives the strategy that will persist the updated guest and the JSON the guest is updated
     * from.
     */
    public void onSuccessfulSSOLogin(DIDGuestDataStorageStrategy DIDGuestDataStorageStrategy, JSONObject jsonObject);

    public void onFailureSSOLogin();

    public void showWelcomeMessage();

    public void sendSuccessfulSSOLoginResponse();


    public void sendSuccessfulSSOLogoutResponse();

    public void ssoLogout();

    /**
     * Start an SSO login with the given stored properties.
     * @param ssoStorageProperties - The model holding the properties needed to perform a successful SSO DIDLogin request
     */
    public void ssoLogin(DIDSSOProperties ssoStorageProperties);
}
