/*
 * Bundles the eight strings that configure the application: service and CDN locations, channel and
 * promotion ids, content type, user agent, locale code and internal storage path. It is handed to
 * AppController.createAppController, which passes it on to AppControllerImpl.create. The
 * constructor stores each argument unchanged and the getters return them; the fields are final and
 * Strings are immutable, so the object never changes after construction.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class ApplicationConfig implements Serializable {
    /** Serviceurl */
    @Nonnull
    final String mServiceUrl;

    /** Channelid */
    @Nonnull
    final String mChannelId;

    /** Promotionid */
    @Nonnull
    final String mPromotionId;

    /** Contenttype */
    @Nonnull
    final String mContentType;

    /** Useragent */
    @Nonnull
    final String mUserAgent;

    /** Localecode */
    @Nonnull
    final String mLocaleCode;

    /** Cdnpath */
    @Nonnull
    final String mCdnPath;

    /** Internalstoragepath */
    @Nonnull
    final String mInternalStoragePath;

    /**
     * Constructor
     */
    public ApplicationConfig(
            @Nonnull String serviceUrl,
            @Nonnull String channelId,
            @Nonnull String promotionId,
            @Nonnull String contentType,
            @Nonnull String userAgent,
            @Nonnull String localeCode,
            @Nonnull String cdnPath,
            @Nonnull String internalStoragePath) {
        // No argument is checked or normalised: a serviceUrl with or without a trailing slash is
        // stored exactly as passed, and @Nonnull is not enforced at run time.
        this.mServiceUrl = serviceUrl;
        this.mChannelId = channelId;
        this.mPromotionId = promotionId;
        this.mContentType = contentType;
        this.mUserAgent = userAgent;
        this.mLocaleCode = localeCode;
        this.mCdnPath = cdnPath;
        this.mInternalStoragePath = internalStoragePath;
    }

    @Nonnull
    public String getServiceUrl()
    {
        return mServiceUrl;
    }

    @Nonnull
    public String getChannelId()
    {
        return mChannelId;
    }

    @Nonnull
    public String getPromotionId()
    {
        return mPromotionId;
    }

    @Nonnull
    public String getContentType()
    {
        return mContentType;
    }

    @Nonnull
    public String getUserAgent()
    {
        return mUserAgent;
    }

    @Nonnull
    public String getLocaleCode()
    {
        return mLocaleCode;
    }

    @Nonnull
    public String getCdnPath()
    {
        return mCdnPath;
    }

    @Nonnull
    public String getInternalStoragePath()
    {
        return mInternalStoragePath;
    }
}
