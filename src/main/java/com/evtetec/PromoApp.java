/*
 * Holds one promoted app's id, name, description and url in final fields set by the constructor;
 * the getters return them unchanged.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class PromoApp implements Serializable {

    // This class cannot be extended
    public PromoApp(@Nonnull String PromoApp_appId, @Nonnull String PromoApp_appName, @Nonnull String PromoApp_appDescription, @Nonnull String PromoApp_url) {
        this.mAppId = PromoApp_appId;
        this.mAppName = PromoApp_appName;
        this.mAppDescription = PromoApp_appDescription;
        // The url is stored as given and not parsed; ProductController.DownloadPromoAppIcon takes
        // its url as a separate argument rather than reading this field.
        this.mUrl = PromoApp_url;
    }

    @Nonnull
    public String getAppId() { return mAppId; }

    @Nonnull
    public String getAppName() { return mAppName; }

    @Nonnull
    public String getAppDescription() { return mAppDescription; }

    @Nonnull
    public String getUrl() { return mUrl; }

    final String mAppId;
    final String mAppName;
    final String mAppDescription;
    final String mUrl;
}
