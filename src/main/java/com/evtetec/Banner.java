/*
 * Immutable value object describing one banner as nine non-null strings, built in a single
 * constructor call and read through matching getters. Code in the same package can also read the
 * package-private fields directly.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Serialization covers all nine fields, each a String, so no field needs its own serialization
 * handling.
 */
public final class Banner implements Serializable {
    @Nonnull
    /*package*/ final String mId;

    @Nonnull
    /*package*/ final String mName;

    @Nonnull
    /*package*/ final String mBannerDescription;

    @Nonnull
    /*package*/ final String mUrl;

    @Nonnull
    /*package*/ final String mApplicationElementName;

    @Nonnull
    /*package*/ final String mApplicationElementLocation;

    @Nonnull
    /*package*/ final String mThumbnailUrl;

    /**
     * The required levels are kept as plain strings, so any comparison between them is a text
     * comparison; nothing here parses them.
     */
    @Nonnull
    /*package*/ final String mSubscriberLevelRequired;

    @Nonnull
    /*package*/ final String mMemberLevelRequired;

    public Banner(@Nonnull String id, @Nonnull String name, @Nonnull String bannerDescription, @Nonnull String url, @Nonnull String applicationElementName, @Nonnull String applicationElementLocation, @Nonnull String thumbnailUrl, @Nonnull String subscriberLevelRequired, @Nonnull String memberLevelRequired) {
        this.mId = id;
        this.mName = name;
        this.mBannerDescription = bannerDescription;
        this.mUrl = url;
        this.mApplicationElementName = applicationElementName;
        this.mApplicationElementLocation = applicationElementLocation;
        this.mThumbnailUrl = thumbnailUrl;
        this.mSubscriberLevelRequired = subscriberLevelRequired;
        this.mMemberLevelRequired = memberLevelRequired;
    }

    @Nonnull
    public String getId() {
        return this.mId;
    }

    @Nonnull
    public String getName() {
        return this.mName;
    }

    @Nonnull
    public String getBannerDescription() {
        return this.mBannerDescription;
    }

    @Nonnull
    public String getUrl() {
        return this.mUrl;
    }

    @Nonnull
    public String getApplicationElementName() {
        return this.mApplicationElementName;
    }

    @Nonnull
    public String getApplicationElementLocation() {
        return this.mApplicationElementLocation;
    }

    @Nonnull
    public String getThumbnailUrl() {
        return this.mThumbnailUrl;
    }

    @Nonnull
    public String getSubscriberLevelRequired() {
        return this.mSubscriberLevelRequired;
    }

    @Nonnull
    public String getMemberLevelRequired() {
        return this.mMemberLevelRequired;
    }
}
