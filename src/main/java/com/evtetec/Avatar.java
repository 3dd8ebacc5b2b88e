/*
 * Holds one avatar's id, name, two colour strings and an onboarding flag. Every field is final and
 * assigned straight from its constructor argument, and each getter returns its field unchanged.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Avatar
 */
public final class Avatar implements Serializable {
    /** ID */
    @Nonnull
    final String mId;

    /** Name */
    @Nonnull
    final String mName;

    /** Primarycolor */
    @Nonnull
    final String mPrimaryColor;

    /** Secondarycolor */
    @Nonnull
    final String mSecondaryColor;

    /** Onboarding */
    final boolean mOnboarding;

    /**
     * Constructor
     */
    public Avatar(
            @Nonnull String id,
            @Nonnull String name,
            @Nonnull String primaryColor,
            @Nonnull String secondaryColor,
            boolean onboarding) {
        this.mId = id;
        this.mName = name;
        // Colours are plain Strings; no format is parsed or checked, so whatever form the caller
        // uses is kept verbatim.
        this.mPrimaryColor = primaryColor;
        this.mSecondaryColor = secondaryColor;
        this.mOnboarding = onboarding;
    }

    @Nonnull
    public String getId()
    {
        return mId;
    }

    @Nonnull
    public String getName()
    {
        return mName;
    }

    @Nonnull
    public String getPrimaryColor()
    {
        return mPrimaryColor;
    }

    @Nonnull
    public String getSecondaryColor()
    {
        return mSecondaryColor;
    }

    public boolean getOnboarding()
    {
        return mOnboarding;
    }
}
