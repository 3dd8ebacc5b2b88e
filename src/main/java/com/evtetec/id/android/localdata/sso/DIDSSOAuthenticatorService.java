/*
 * Puts the single sign-on account type's authenticator behind a bound service. onCreate builds one
 * Authenticator around the service's own context, and onBind hands its binder to whichever client
 * binds, so every binding reaches that same instance. Only addAccount does any work: it answers
 * with an intent for the warning screen rather than an account. Confirming credentials returns no
 * bundle, and each other operation throws.
 */
package com.evtetec.id.android.localdata.sso;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account authenticator of the single sign-on account type (named by the service's
 * android.accounts.AccountAuthenticator meta-data). Accounts are only written by the SDK after a
 * login; adding one from the system settings shows DIDSSOWarningActivity instead.
 */
public class DIDSSOAuthenticatorService extends Service {

    /**
     * Built in onCreate, which the system runs before any onBind, so onBind never sees it null.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every bind, so all clients share one authenticator.
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        /**
         * Kept so that addAccount can build an explicit intent for an activity in this package.
         */
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // The answer is an intent bundle rather than an account, so the caller opens that
            // screen and no account is created by this call.
            Intent intent = new Intent(context, DIDSSOWarningActivity.class);
            // The caller's response object travels with the intent, so the opened activity has it
            // to answer the caller with.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Account properties, tokens, credential updates and feature checks are not served;
            // each of these calls throws instead of answering.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
