package com.evtetec;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UserController in Java (notes/core.md 3.5); issue 3 fills the method bodies.
 */
final class UserControllerImpl extends UserController {
    final RunLoop.Listeners<UserControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: ensure the user (register the provisional guest or find it again, pending welcome bundle), its profiles and the ranks (core.md 3.2 steps 1-3).
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
    }

    @Override
    public void AddUserControllerListener(UserControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncUserFromServer() {
    }

    @Override
    public User GetCurrentUser() {
        return null;
    }

    @Override
    public void CreateGuestUser(String itemBundleId) {
    }

    @Override
    public void SynchronizeUser(String userId, String swid, String email, String firstname, String lastname, String itemBundleId) {
    }

    @Override
    public void Login(String userId) {
    }

    @Override
    public boolean Logout() {
        return false;
    }

    @Override
    public void MergeUser(String swid) {
    }

    @Override
    public void LoginFromIDFV(String idfv) {
    }

    @Override
    public void SyncUserProfilesFromServer() {
    }

    @Override
    public UserProfile GetCurrentUserProfile() {
        return null;
    }

    @Override
    public UserProfile GetMainUserProfile() {
        return null;
    }

    @Override
    public ArrayList<UserProfile> GetUserProfiles() {
        return new ArrayList<>();
    }

    @Override
    public UserProfile GetUserProfile(String profileId) {
        return null;
    }

    @Override
    public void SelectUserProfile(String userProfileId) {
    }

    @Override
    public void CreateUserProfile(String firstName, int gender, String dateOfBirth, String preferedLanguage, String avatarId) {
    }

    @Override
    public void UpdateUserProfile(UserProfile userProfile) {
    }

    @Override
    public void RemoveUserProfile(UserProfile userProfile) {
    }

    @Override
    public int GetUserCreditsTotal() {
        return 0;
    }

    @Override
    public void UpdateUserCredits(HashMap<String, Integer> updatedStuff) {
    }

    @Override
    public void OnboardingComplete() {
    }

    @Override
    public void OnboardingReset() {
    }

    @Override
    public void OnboardingSkip() {
    }

    @Override
    public void SyncProfileRanksFromServer() {
    }

    @Override
    public ProfileRank GetProfileRankForStars(int stars) {
        return null;
    }

    @Override
    public ProfileRank GetProfileRank(String rankId) {
        return null;
    }

    @Override
    public ProfileRank GetNextProfileRank(String rankId) {
        return null;
    }

    @Override
    public ArrayList<ProfileRank> GetProfileRanks() {
        return new ArrayList<>();
    }

    @Override
    public void PostIDFV(String idfv) {
    }

    /** Replaces the stored profile with the same profileId (BookController: stars and rank on completion, credits on purchase); issue 3 fills it. */
    void applyProfile(UserProfile profile) {
    }
}
