/*
 * Immutable, serializable result delivered by ServerStatusControllerListener.OnGetVersionInfo,
 * holding an int version status and two URL strings.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class VersionInfo implements Serializable {

    /**
     * A raw int whose meaning comes from whoever builds the object; nothing here checks its range.
     */
    final int mVersionStatus;

    final String mBackendUrl;

    final String mWebviewUrl;

    public VersionInfo(int versionStatus,
                       @Nonnull String backendUrl,
                       @Nonnull String webviewUrl) {
        mVersionStatus = versionStatus;
        mBackendUrl = backendUrl;
        mWebviewUrl = webviewUrl;
    }

    public int getVersionStatus() {
        return mVersionStatus;
    }

    @Nonnull
    public String getBackendUrl() {
        return mBackendUrl;
    }

    @Nonnull
    public String getWebviewUrl() {
        return mWebviewUrl;
    }
}
