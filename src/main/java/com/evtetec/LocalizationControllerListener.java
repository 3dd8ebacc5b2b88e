/*
 * Receives the results of LocalizationController's two sync calls, each as a nullable Error.
 */
package com.evtetec;

import javax.annotation.CheckForNull;

public abstract class LocalizationControllerListener {
    public abstract void OnSyncLocalesWithServer(@CheckForNull Error error);
    public abstract void OnSyncLocalizationResourcesWithServer(@CheckForNull Error error);
}
