/*
 * Immutable, serializable record of one account, returned by UserController.GetCurrentUser and
 * passed to UserControllerListener callbacks. It holds several identifiers, name and email,
 * detected country, an item bundle id, tokens spent, a registration time as a long, eight boolean
 * flags and a list of redeemed project ids. The constructor assigns each field from its argument
 * with no checks, and every getter returns its field directly.
 */
package com.evtetec;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

public final class User implements Serializable {

    final String mUserId;

    final String mDisneyId;

    final String mGuestId;

    final String mFirstName;

    final String mLastName;

    final String mDetectedCountry;

    final String mEmail;

    final String mItemBundleId;

    final int mTokenSpent;

    /**
     * Kept as a plain long; the unit and epoch are whatever the code building this object
     * supplies.
     */
    final long mRegistrationDate;

    final boolean mIsCodeRedeemed;

    final boolean mIsWebsiteUser;

    final boolean mIsNewUser;

    /**
     * Stored and returned by reference rather than copied, so a caller that mutates the list from
     * getRedeemedProjects changes this User's contents.
     */
    final ArrayList<String> mRedeemedProjects;

    final boolean mSubscriber;

    final boolean mVip;

    final boolean mMerged;

    final boolean mIsIapmade;

    final boolean mIsInactive;

    /**
     * Nineteen positional parameters: eight Strings in a row, then an int, a long, and runs of
     * booleans around the list. Swapping two same-typed arguments still compiles, so match the
     * order to the fields exactly.
     */
    public User(@Nonnull String userId,
                @Nonnull String disneyId,
                @Nonnull String guestId,
                @Nonnull String firstName,
                @Nonnull String lastName,
                @Nonnull String detectedCountry,
                @Nonnull String email,
                @Nonnull String itemBundleId,
                int tokenSpent,
                long registrationDate,
                boolean isCodeRedeemed,
                boolean isWebsiteUser,
                boolean isNewUser,
                @Nonnull ArrayList<String> redeemedProjects,
                boolean subscriber,
                boolean vip,
                boolean merged,
                boolean isIapmade,
                boolean isInactive) {
        mUserId = userId;
        mDisneyId = disneyId;
        mGuestId = guestId;
        mFirstName = firstName;
        mLastName = lastName;
        mDetectedCountry = detectedCountry;
        mEmail = email;
        mItemBundleId = itemBundleId;
        mTokenSpent = tokenSpent;
        mRegistrationDate = registrationDate;
        mIsCodeRedeemed = isCodeRedeemed;
        mIsWebsiteUser = isWebsiteUser;
        mIsNewUser = isNewUser;
        mRedeemedProjects = redeemedProjects;
        mSubscriber = subscriber;
        mVip = vip;
        mMerged = merged;
        mIsIapmade = isIapmade;
        mIsInactive = isInactive;
    }

    @Nonnull
    public String getUserId() {
        return mUserId;
    }

    @Nonnull
    public String getDisneyId() {
        return mDisneyId;
    }

    @Nonnull
    public String getGuestId() {
        return mGuestId;
    }

    @Nonnull
    public String getFirstName() {
        return mFirstName;
    }

    @Nonnull
    public String getLastName() {
        return mLastName;
    }

    @Nonnull
    public String getDetectedCountry() {
        return mDetectedCountry;
    }

    @Nonnull
    public String getEmail() {
        return mEmail;
    }

    @Nonnull
    public String getItemBundleId() {
        return mItemBundleId;
    }

    public int getTokenSpent() {
        return mTokenSpent;
    }

    public long getRegistrationDate() {
        return mRegistrationDate;
    }

    public boolean getIsCodeRedeemed() {
        return mIsCodeRedeemed;
    }

    public boolean getIsWebsiteUser() {
        return mIsWebsiteUser;
    }

    public boolean getIsNewUser() {
        return mIsNewUser;
    }

    @Nonnull
    public ArrayList<String> getRedeemedProjects() {
        return mRedeemedProjects;
    }

    public boolean getSubscriber() {
        return mSubscriber;
    }

    public boolean getVip() {
        return mVip;
    }

    public boolean getMerged() {
        return mMerged;
    }

    public boolean getIsIapmade() {
        return mIsIapmade;
    }

    public boolean getIsInactive() {
        return mIsInactive;
    }
}
