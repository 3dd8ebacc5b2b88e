/*
 * Callback contract for UserController results. Each method receives a nullable Error first, then
 * the operation's payload: a nullable User or UserProfile, a non-null list, an id string, or
 * nothing. Implementations should check the Error and any nullable payload before using them.
 */
package com.evtetec;

import java.util.ArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class UserControllerListener {

    public abstract void OnSyncUserFromServer(@CheckForNull Error error, @CheckForNull User user);

    public abstract void OnCreateGuestUser(@CheckForNull Error error, @CheckForNull User user, @Nonnull String info);

    /**
     * Carries the user and a separate nullable mergedUser, together with a non-null swid and a
     * hasMerged flag.
     */
    public abstract void OnSynchronizeUser(@CheckForNull Error error, @CheckForNull User user, @CheckForNull User mergedUser, @Nonnull String swid, boolean hasMerged);

    public abstract void OnLogin(@CheckForNull Error error, @CheckForNull User user);

    public abstract void OnMergeUser(@CheckForNull Error error, @CheckForNull User user);

    public abstract void OnLoginFromIDFV(@CheckForNull Error error, @CheckForNull User user);

    public abstract void OnSyncUserProfilesFromServer(@CheckForNull Error error, @Nonnull ArrayList<UserProfile> userProfiles);

    public abstract void OnCreateUserProfile(@CheckForNull Error error, @CheckForNull UserProfile userProfile);

    public abstract void OnUpdateUserProfile(@CheckForNull Error error, @CheckForNull UserProfile userProfile);

    /**
     * Reports only the id of the removed profile, not the UserProfile object that
     * RemoveUserProfile took.
     */
    public abstract void OnRemoveUserProfile(@CheckForNull Error error, @Nonnull String userProfileId);

    public abstract void OnUpdateUserCredits(@CheckForNull Error error);

    public abstract void OnOnboardingComplete(@CheckForNull Error error);

    public abstract void OnOnboardingReset(@CheckForNull Error error);

    public abstract void OnOnboardingSkip(@CheckForNull Error error);

    public abstract void OnSyncProfileRanksFromServer(@CheckForNull Error error, @Nonnull ArrayList<ProfileRank> profileRanks);

    public abstract void OnPostIDFV(@CheckForNull Error error);

}
