/*
 * Declares the user-account API as an abstract class: login and logout, guest creation,
 * synchronization, merging, profiles, credits, onboarding and profile ranks. Its CppProxy subclass
 * forwards each call to a native object through its long handle. Most void methods return nothing,
 * and UserControllerListener declares a callback named after each of them, such as OnLogin for
 * Login. Getter methods return values straight from native code. The proxy shares one destroyed
 * flag among destroy, finalize and all forwarding methods.
 */
package com.evtetec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class UserController {

    /**
     * A null listener is allowed by the annotation; the proxy passes whatever it gets to native
     * code unchanged.
     */
    public abstract void AddUserControllerListener(@CheckForNull UserControllerListener listener);

    /**
     * Returns nothing; OnSyncUserFromServer carries an Error and a nullable User for this
     * operation.
     */
    public abstract void SyncUserFromServer();

    /**
     * Nullable, so callers must check the result before using the User.
     */
    @CheckForNull
    public abstract User GetCurrentUser();

    /**
     * Paired with OnCreateGuestUser, which adds a non-null info string alongside the error and
     * user.
     */
    public abstract void CreateGuestUser(@Nonnull String itemBundleId);

    public abstract void SynchronizeUser(@Nonnull String userId,
                                         @Nonnull String swid,
                                         @Nonnull String email,
                                         @Nonnull String firstname,
                                         @Nonnull String lastname,
                                         @Nonnull String itemBundleId);

    public abstract void Login(@Nonnull String userId);

    /**
     * Unlike Login, returns a boolean directly and has no matching listener callback;
     * native_Logout decides its value.
     */
    public abstract boolean Logout();

    /**
     * Takes only a swid; OnMergeUser carries an Error and a nullable User for this call.
     */
    public abstract void MergeUser(@Nonnull String swid);

    /**
     * Paired with OnLoginFromIDFV; PostIDFV takes the same kind of string but its callback carries
     * only an Error.
     */
    public abstract void LoginFromIDFV(@Nonnull String idfv);

    public abstract void SyncUserProfilesFromServer();

    /**
     * Nullable, like GetMainUserProfile below; check before use.
     */
    @CheckForNull
    public abstract UserProfile GetCurrentUserProfile();

    @CheckForNull
    public abstract UserProfile GetMainUserProfile();

    @Nonnull
    public abstract ArrayList<UserProfile> GetUserProfiles();

    /**
     * The result is nullable, so callers must check it before use.
     */
    @CheckForNull
    public abstract UserProfile GetUserProfile(@Nonnull String profileId);

    /**
     * Has neither a return value nor a matching callback in UserControllerListener.
     */
    public abstract void SelectUserProfile(@Nonnull String userProfileId);

    /**
     * gender is a plain int and dateOfBirth a String; neither is checked on the Java side.
     */
    public abstract void CreateUserProfile(@Nonnull String firstName,
                                           int gender,
                                           @Nonnull String dateOfBirth,
                                           @Nonnull String preferedLanguage,
                                           @Nonnull String avatarId);

    /**
     * UpdateUserProfile and RemoveUserProfile both take a whole UserProfile, but
     * OnRemoveUserProfile reports back only the profile id string.
     */
    public abstract void UpdateUserProfile(@Nonnull UserProfile userProfile);

    public abstract void RemoveUserProfile(@Nonnull UserProfile userProfile);

    /**
     * A plain int returned directly by native code, with no listener involved.
     */
    public abstract int GetUserCreditsTotal();

    /**
     * The String-to-Integer map goes to native code as is; OnUpdateUserCredits carries only an
     * Error.
     */
    public abstract void UpdateUserCredits(@Nonnull HashMap<String, Integer> updatedStuff);

    /**
     * Complete, Reset and Skip take no arguments, and each has its own error-only callback.
     */
    public abstract void OnboardingComplete();

    public abstract void OnboardingReset();

    public abstract void OnboardingSkip();

    /**
     * OnSyncProfileRanksFromServer carries an Error and a non-null ProfileRank list for this call.
     */
    public abstract void SyncProfileRanksFromServer();

    @CheckForNull
    public abstract ProfileRank GetProfileRankForStars(int stars);

    @CheckForNull
    public abstract ProfileRank GetProfileRank(@Nonnull String rankId);

    @CheckForNull
    public abstract ProfileRank GetNextProfileRank(@Nonnull String rankId);

    @Nonnull
    public abstract ArrayList<ProfileRank> GetProfileRanks();

    public abstract void PostIDFV(@Nonnull String idfv);

    /**
     * Every override first asserts the proxy is not destroyed, then calls a private native method
     * with nativeRef prepended to the caller's arguments.
     */
    private static final class CppProxy extends UserController
    {
        /**
         * Checked nonzero in the constructor and final afterwards.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Throwing here means a proxy with a zero handle is never returned to a caller.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Makes release one-shot: if destroy is called twice, or once explicitly and again
            // from finalize, only the first call sees false and runs nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        @Override
        protected void finalize() throws Throwable
        {
            // Backstop release when the owner never calls destroy. It runs on the finalizer thread
            // at a time the collector chooses, so call destroy explicitly when the native object
            // must be freed promptly.
            destroy();
            super.finalize();
        }
        @Override
        public void AddUserControllerListener(UserControllerListener listener)
        {
            // Checked only when assertions are enabled with -ea; otherwise the call goes straight
            // to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_AddUserControllerListener(this.nativeRef, listener);
        }
        private native void native_AddUserControllerListener(long _nativeRef, UserControllerListener listener);

        @Override
        public void SyncUserFromServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncUserFromServer(this.nativeRef);
        }
        private native void native_SyncUserFromServer(long _nativeRef);

        @Override
        public User GetCurrentUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns whatever native code produces, which may be null as the abstract method
            // allows.
            return native_GetCurrentUser(this.nativeRef);
        }
        private native User native_GetCurrentUser(long _nativeRef);

        @Override
        public void CreateGuestUser(String itemBundleId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CreateGuestUser(this.nativeRef, itemBundleId);
        }
        private native void native_CreateGuestUser(long _nativeRef, String itemBundleId);

        @Override
        public void SynchronizeUser(String userId, String swid, String email, String firstname, String lastname, String itemBundleId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SynchronizeUser(this.nativeRef, userId, swid, email, firstname, lastname, itemBundleId);
        }
        private native void native_SynchronizeUser(long _nativeRef, String userId, String swid, String email, String firstname, String lastname, String itemBundleId);

        @Override
        public void Login(String userId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_Login(this.nativeRef, userId);
        }
        private native void native_Login(long _nativeRef, String userId);

        @Override
        public boolean Logout()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boolean comes straight back from native_Logout.
            return native_Logout(this.nativeRef);
        }
        private native boolean native_Logout(long _nativeRef);

        @Override
        public void MergeUser(String swid)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_MergeUser(this.nativeRef, swid);
        }
        private native void native_MergeUser(long _nativeRef, String swid);

        @Override
        public void LoginFromIDFV(String idfv)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_LoginFromIDFV(this.nativeRef, idfv);
        }
        private native void native_LoginFromIDFV(long _nativeRef, String idfv);

        @Override
        public void SyncUserProfilesFromServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncUserProfilesFromServer(this.nativeRef);
        }
        private native void native_SyncUserProfilesFromServer(long _nativeRef);

        @Override
        public UserProfile GetCurrentUserProfile()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetCurrentUserProfile(this.nativeRef);
        }
        private native UserProfile native_GetCurrentUserProfile(long _nativeRef);

        @Override
        public UserProfile GetMainUserProfile()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetMainUserProfile(this.nativeRef);
        }
        private native UserProfile native_GetMainUserProfile(long _nativeRef);

        @Override
        public ArrayList<UserProfile> GetUserProfiles()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetUserProfiles(this.nativeRef);
        }
        private native ArrayList<UserProfile> native_GetUserProfiles(long _nativeRef);

        @Override
        public UserProfile GetUserProfile(String profileId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetUserProfile(this.nativeRef, profileId);
        }
        private native UserProfile native_GetUserProfile(long _nativeRef, String profileId);

        @Override
        public void SelectUserProfile(String userProfileId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SelectUserProfile(this.nativeRef, userProfileId);
        }
        private native void native_SelectUserProfile(long _nativeRef, String userProfileId);

        @Override
        public void CreateUserProfile(String firstName, int gender, String dateOfBirth, String preferedLanguage, String avatarId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_CreateUserProfile(this.nativeRef, firstName, gender, dateOfBirth, preferedLanguage, avatarId);
        }
        private native void native_CreateUserProfile(long _nativeRef, String firstName, int gender, String dateOfBirth, String preferedLanguage, String avatarId);

        @Override
        public void UpdateUserProfile(UserProfile userProfile)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_UpdateUserProfile(this.nativeRef, userProfile);
        }
        private native void native_UpdateUserProfile(long _nativeRef, UserProfile userProfile);

        @Override
        public void RemoveUserProfile(UserProfile userProfile)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_RemoveUserProfile(this.nativeRef, userProfile);
        }
        private native void native_RemoveUserProfile(long _nativeRef, UserProfile userProfile);

        @Override
        public int GetUserCreditsTotal()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetUserCreditsTotal(this.nativeRef);
        }
        private native int native_GetUserCreditsTotal(long _nativeRef);

        @Override
        public void UpdateUserCredits(HashMap<String, Integer> updatedStuff)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The map object itself is passed to native code; the Java side makes no copy.
            native_UpdateUserCredits(this.nativeRef, updatedStuff);
        }
        private native void native_UpdateUserCredits(long _nativeRef, HashMap<String, Integer> updatedStuff);

        @Override
        public void OnboardingComplete()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnboardingComplete(this.nativeRef);
        }
        private native void native_OnboardingComplete(long _nativeRef);

        @Override
        public void OnboardingReset()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnboardingReset(this.nativeRef);
        }
        private native void native_OnboardingReset(long _nativeRef);

        @Override
        public void OnboardingSkip()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_OnboardingSkip(this.nativeRef);
        }
        private native void native_OnboardingSkip(long _nativeRef);

        @Override
        public void SyncProfileRanksFromServer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SyncProfileRanksFromServer(this.nativeRef);
        }
        private native void native_SyncProfileRanksFromServer(long _nativeRef);

        @Override
        public ProfileRank GetProfileRankForStars(int stars)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetProfileRankForStars(this.nativeRef, stars);
        }
        private native ProfileRank native_GetProfileRankForStars(long _nativeRef, int stars);

        @Override
        public ProfileRank GetProfileRank(String rankId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetProfileRank(this.nativeRef, rankId);
        }
        private native ProfileRank native_GetProfileRank(long _nativeRef, String rankId);

        @Override
        public ProfileRank GetNextProfileRank(String rankId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetNextProfileRank(this.nativeRef, rankId);
        }
        private native ProfileRank native_GetNextProfileRank(long _nativeRef, String rankId);

        @Override
        public ArrayList<ProfileRank> GetProfileRanks()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetProfileRanks(this.nativeRef);
        }
        private native ArrayList<ProfileRank> native_GetProfileRanks(long _nativeRef);

        @Override
        public void PostIDFV(String idfv)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_PostIDFV(this.nativeRef, idfv);
        }
        private native void native_PostIDFV(long _nativeRef, String idfv);

        /**
         * Frees the native object. Within this class only destroy calls it, and its flag limits
         * this to a single call.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
