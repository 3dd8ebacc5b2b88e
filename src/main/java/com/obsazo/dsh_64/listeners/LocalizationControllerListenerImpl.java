/*
 * Receives the locale and localization-resource sync results and ignores both, including any error
 * they carry.
 */
package com.obsazo.dsh_64.listeners;

import com.evtetec.LocalizationControllerListener;

import javax.annotation.CheckForNull;

public class LocalizationControllerListenerImpl extends LocalizationControllerListener
{
    public LocalizationControllerListenerImpl()
    {
        super();
    }

    @Override
    public void OnSyncLocalesWithServer(@CheckForNull com.evtetec.Error error)
    {
    }

    @Override
    public void OnSyncLocalizationResourcesWithServer(@CheckForNull com.evtetec.Error error)
    {
    }
}
