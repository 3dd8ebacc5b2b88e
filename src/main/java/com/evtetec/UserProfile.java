/*
 * Immutable, serializable snapshot of one profile under a user account. It holds ids for the
 * profile, owning user, avatar and rank, plus first name, an int gender, preferred language,
 * onboarding status, stars, credits, a hoh flag and a date-of-birth string. UserController returns
 * and accepts these objects, and UserControllerListener passes them to callbacks.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class UserProfile implements Serializable {

    final String mProfileId;

    final String mUserId;

    final String mAvatarId;

    /**
     * The same kind of rank id string is taken by UserController.GetProfileRank and
     * GetNextProfileRank.
     */
    final String mRankId;

    final String mFirstName;

    /**
     * Gender and onboarding status are plain ints with no named constants here; values pass
     * through as given.
     */
    final int mGender;

    final String mPreferedLanguage;

    final int mOnboardingStatus;

    /**
     * Stars and credits are independent ints stored unchecked;
     * UserController.GetProfileRankForStars takes a star count.
     */
    final int mStars;

    final int mCredits;

    final boolean mHoh;

    /**
     * Kept as a String, like CreateUserProfile's dateOfBirth; no parsing happens here.
     */
    final String mDob;

    /**
     * The argument order must match the twelve fields. Strings and ints interleave, so a swapped
     * pair such as stars and credits still compiles.
     */
    public UserProfile(@Nonnull String profileId,
                       @Nonnull String userId,
                       @Nonnull String avatarId,
                       @Nonnull String rankId,
                       @Nonnull String firstName,
                       int gender,
                       @Nonnull String preferedLanguage,
                       int onboardingStatus,
                       int stars,
                       int credits,
                       boolean hoh,
                       @Nonnull String dob) {
        mProfileId = profileId;
        mUserId = userId;
        mAvatarId = avatarId;
        mRankId = rankId;
        mFirstName = firstName;
        mGender = gender;
        mPreferedLanguage = preferedLanguage;
        mOnboardingStatus = onboardingStatus;
        mStars = stars;
        mCredits = credits;
        mHoh = hoh;
        mDob = dob;
    }

    @Nonnull
    public String getProfileId() {
        return mProfileId;
    }

    @Nonnull
    public String getUserId() {
        return mUserId;
    }

    @Nonnull
    public String getAvatarId() {
        return mAvatarId;
    }

    @Nonnull
    public String getRankId() {
        return mRankId;
    }

    @Nonnull
    public String getFirstName() {
        return mFirstName;
    }

    public int getGender() {
        return mGender;
    }

    @Nonnull
    public String getPreferedLanguage() {
        return mPreferedLanguage;
    }

    public int getOnboardingStatus() {
        return mOnboardingStatus;
    }

    public int getStars() {
        return mStars;
    }

    public int getCredits() {
        return mCredits;
    }

    public boolean getHoh() {
        return mHoh;
    }

    @Nonnull
    public String getDob() {
        return mDob;
    }
}
