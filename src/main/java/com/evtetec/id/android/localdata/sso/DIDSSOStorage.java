package com.evtetec.id.android.localdata.sso;

import android.accounts.Account;

/**
 * Storage of the single sign-on properties shared between applications.
 */
public interface DIDSSOStorage {

    /**
     * @return the stored properties, or null when there are none
     */
    DIDSSOProperties retrieve();

    /**
     * Stores the given properties for retrieve to return.
     */
    void write(DIDSSOProperties ssoProperties);

    Account getAccount();

    /**
     * Removes the stored properties.
     */
    void purge();
}
