/*
 * Declares a session manager's contract. Profile, activity-status and blue-cookie login requests
 * report through a paired success callback and failure callback. SSO login and token refresh take
 * no callbacks; their outcomes are carried by the delegate registered with setDelegate.
 */
package com.evtetec.id.android;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface IDIDSessionManager {

    public interface RequestSuccess<T> {
        void success(T result);
    }

    public interface RequestFailure {
        void failure(DIDSessionManagerFailure error);
    }

    void getActivityStatus(String activityName, RequestSuccess<DIDActivityStatusResult> onGetActivityStatusSuccess, RequestFailure onGetActivityStatusFailure);

    void loginWithBlueCookie(String blueCookieValue, @NonNull RequestSuccess<DIDAdditionalAction> onLoginSuccess, RequestFailure onLoginFailure);

    void logout();

    void getEditableProfileFields(RequestSuccess<JSONObject> onGetFieldsSuccess, RequestFailure onGetFieldsFailure);

    /**
     * This is the only request declared to throw a checked Exception, so callers must handle it as
     * well as the failure callback.
     */
    void setEditableProfileFields(JSONObject fields, RequestSuccess<JSONObject> onUpdateSuccess, RequestFailure onUpdateFailure) throws Exception;

    void internalTokenRefresh();

    void loginSSO(String email, String password);

    void forceTokenRefresh();

    interface DIDSessionManagerDelegate {
        void onSSOLoginFailure(DIDSessionManagerFailure error);
        void onSSOLoginSuccess(DIDAdditionalAction action);
        void onTokenRefreshSuccess(DIDAdditionalAction action);
        void onTokenRefreshFailure(DIDSessionManagerFailure error);
    }

    void setDelegate(DIDSessionManagerDelegate delegate);
    void scheduleInitialRefreshForLoggedInGuest();
    void shutdown();
}
