/*
 * Forwards each call unchanged to the system AccountManager obtained from the given context.
 * DIDAccountManagerBasedSSOStorage makes all of its account lookups, creation, removal and
 * user-data reads and writes through one instance of this class.
 */
package com.evtetec.id.android.localdata.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class AccountManagerDelegate {

    private AccountManager accountManager;

    @DIDInternalElement
    public AccountManagerDelegate(Context context) {
        accountManager = AccountManager.get(context);

    }

    @DIDInternalElement
    public Account[] getAccountsByType(String type) {
        return accountManager.getAccountsByType(type);
    }

    @DIDInternalElement
    public String getUserData(Account account, String key) {
        return accountManager.getUserData(account, key);
    }

    @DIDInternalElement
    public boolean addAccountExplicitly(Account userAccount, String password, Bundle userData) {
        return accountManager.addAccountExplicitly(userAccount, password, userData);
    }

    @DIDInternalElement
    public AccountManagerFuture<Boolean> removeAccount(Account account) {
        AccountManagerFuture<Boolean> amFuture;

        // The null activity, callback and handler mean the outcome is only available through the
        // returned future; the removal itself runs asynchronously.
        amFuture = accountManager.removeAccount(account, null, null);

        return amFuture;
    }

    @DIDInternalElement
    public void setUserData(Account account, String key, String value) {
        accountManager.setUserData(account, key, value);
    }
}
