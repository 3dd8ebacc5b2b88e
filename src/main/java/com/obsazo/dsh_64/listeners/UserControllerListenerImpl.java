/*
 * Turns user-controller callbacks about users, profiles, credits and ranks into ContentManager
 * notifications. Every handler that branches on an error sends that error through handleError,
 * which logs it and dispatches notification 810 with the error. On success each handler dispatches
 * its own ID, and some send a null payload. OnLogin and OnSynchronizeUser share ID 901 but fill
 * the payload differently. OnMergeUser never branches and always sends the error along with the
 * user. Removing a profile may also select the head-of-household profile through the user
 * controller held by RefManager, and in that case it fires an extra notification. The onboarding
 * and IDFV callbacks are empty.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.ProfileRank;
import com.evtetec.User;
import com.evtetec.UserControllerListener;
import com.evtetec.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class UserControllerListenerImpl extends UserControllerListener
{
    public UserControllerListenerImpl()
    {
        super();
    }

    /**
     * Triggered when the user information has been synced from the server
     */
    @Override
    public void OnSyncUserFromServer(@CheckForNull com.evtetec.Error error, @CheckForNull User user)
    {
        // The map is created before the error check; on the error path it is dropped, and
        // handleError builds its own payload.
        HashMap<String, Object> _actionParam = new HashMap<>();

        if (error != null)
        {
            handleError("OnSyncUserFromServer", error);
        }
        else
        {
            // A null user leaves the key absent, so notification 918 still fires with an empty
            // map.
            if (user != null)
            {
                _actionParam.put("user", user);
            }

            ContentManager.dispatchNotification(918, _actionParam);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_SYNC_USER_FROM_SERVER_COMPLETE");
        }
    }

    /**
     * Triggered when a guest user is created
     */
    @Override
    public void OnCreateGuestUser(@CheckForNull com.evtetec.Error error, @CheckForNull User user, @Nonnull String itemBundleId)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();

        if (error != null)
        {
            handleError("OnCreateGuestUser", error);
        }
        else
        {
            if (user != null)
            {
                _actionParam.put("user", user);
            }

            // itemBundleId is annotated non-null and is always stored, even when the user is
            // missing.
            _actionParam.put("itemBundleId", itemBundleId);

            ContentManager.dispatchNotification(900, _actionParam);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_CREATE_USER_COMPLETE");
        }
    }

    /**
     * Triggered when the user has been synchronized
     */
    @Override
    public void OnSynchronizeUser(@CheckForNull com.evtetec.Error error, @CheckForNull User didUser,
                                  @CheckForNull User guestUser, @Nonnull String itemBundleId, boolean mergeRequired)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();

        if (error != null)
        {
            handleError("OnSynchronizeUser", error);
        }
        else
        {
            if (didUser != null)
            {
                // Each user is stored only when present, so receivers use containsKey or a null
                // check on "didUser" and "guestUser" separately.
                _actionParam.put("didUser", didUser);
            }
            if (guestUser != null)
            {
                _actionParam.put("guestUser", guestUser);
            }
            _actionParam.put("itemBundleId", itemBundleId);
            // The boolean is autoboxed; receivers read it as a Boolean.
            _actionParam.put("mergeRequired", mergeRequired);

            ContentManager.dispatchNotification(901, _actionParam);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_SYNC_USER_COMPLETE");
        }
    }

    /**
     * Triggered when a user has logged in
     */
    @Override
    public void OnLogin(@CheckForNull com.evtetec.Error error, @CheckForNull User user)
    {
        if (error != null)
        {
            handleError("OnLogin", error);
        }
        else
        {
            HashMap<String, Object> _actionParam = new HashMap<>();
            if (user != null)
            {
                _actionParam.put("user", user);
            }
            // ID 901 is shared with OnSynchronizeUser, but this payload holds only "user", so
            // receivers of 901 must handle both payload shapes.
            ContentManager.dispatchNotification(901, _actionParam);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_SYNC_USER_COMPLETE");
        }
    }

    @Override
    public void OnLoginFromIDFV(@CheckForNull com.evtetec.Error error, @CheckForNull User user) {

    }

    @Override
    public void OnPostIDFV(@CheckForNull com.evtetec.Error error)
    {
    }

    @Override
    public void OnMergeUser(@CheckForNull com.evtetec.Error error, @CheckForNull User user)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();

        // Both values are stored even when null; receivers check "error" first, because
        // notification 304 fires for failures as well.
        _actionParam.put("error", error);
        _actionParam.put("user", user);
        ContentManager.dispatchNotification(304, _actionParam);
        Log.v("UserControllerListener", "Notification sent : NOTIFICATION_MERGE_USER_COMPLETE");
    }

    /**
     * Triggered when the user's profiles have been synced from the server
     */
    @Override
    public void OnSyncUserProfilesFromServer(@CheckForNull com.evtetec.Error error, @Nonnull ArrayList<UserProfile> userProfiles)
    {
        if (error != null)
        {
            handleError("OnSyncUserProfilesFromServer", error);
        }
        else
        {
            HashMap<String, Object> _actionParam = new HashMap<>();
            // The list is passed on as given, under "profiles".
            _actionParam.put("profiles", userProfiles);

            ContentManager.dispatchNotification(911, _actionParam);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_SYNC_USER_PROFILES_COMPLETE");
        }
    }

    @Override
    public void OnCreateUserProfile(@CheckForNull com.evtetec.Error error, @CheckForNull UserProfile userProfile)
    {
        if (error != null)
        {
            handleError("OnCreateUserProfile", error);
        }
        else
        {
            // The payload is null, so receivers of 300 must not expect a map.
            ContentManager.dispatchNotification(300, null);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_CREATE_USER_PROFILE_COMPLETE");
        }
    }

    @Override
    public void OnUpdateUserProfile(@CheckForNull com.evtetec.Error error, @CheckForNull UserProfile userProfile)
    {
        if (error != null)
        {
            handleError("OnUpdateUserProfile", error);
        }
        else
        {
            ContentManager.dispatchNotification(301, null);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_UPDATE_USER_PROFILE_COMPLETE");
        }
    }

    @Override
    public void OnRemoveUserProfile(@CheckForNull com.evtetec.Error error, @Nonnull String userProfileId)
    {
        if (error != null)
        {
            handleError("OnRemoveUserProfile", error);
        }
        else
        {
            // if the current profile is gone, fall back to the head-of-household profile
            UserProfile _userProfile = RefManager.getInstance().getUserController().GetCurrentUserProfile();
            // The fallback runs when there is no current profile or when the current one was
            // removed. For example, if the current id is "p2" and "p2" is removed, the fallback
            // runs; if "p3" is removed, it is skipped and only 302 is sent.
            if (_userProfile == null || _userProfile.getProfileId().equals(userProfileId))
            {
                ArrayList<UserProfile> _listProfile = RefManager.getInstance().getUserController().GetUserProfiles();
                // The loop does not stop at the first match. If more than one profile reports
                // getHoh() true, each is selected in turn, 812 fires once for each, and the last
                // selection stays. If none matches, nothing is selected and 812 does not fire.
                for (UserProfile _profile : _listProfile)
                {
                    if (_profile.getHoh())
                    {
                        RefManager.getInstance().getUserController().SelectUserProfile(_profile.getProfileId());
                        ContentManager.dispatchNotification(812, null);
                    }
                }
            }
            // Notification 302 is sent whether or not the fallback ran, and always after any 812.
            ContentManager.dispatchNotification(302, null);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_REMOVE_USER_PROFILE_COMPLETE");
        }
    }

    @Override
    public void OnOnboardingComplete(@CheckForNull com.evtetec.Error error)
    {
    }

    @Override
    public void OnOnboardingReset(@CheckForNull com.evtetec.Error error)
    {
    }

    @Override
    public void OnOnboardingSkip(@CheckForNull com.evtetec.Error error)
    {
    }

    @Override
    public void OnUpdateUserCredits(@CheckForNull com.evtetec.Error error)
    {
        if (error != null)
        {
            handleError("OnUpdateUserCredits", error);
        }
        else
        {
            ContentManager.dispatchNotification(303, null);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_UPDATE_USER_CREDITS_COMPLETE");
        }
    }

    @Override
    public void OnSyncProfileRanksFromServer(@CheckForNull com.evtetec.Error error, @Nonnull ArrayList<ProfileRank> profileRanks)
    {
        if (error != null)
        {
            handleError("OnSyncProfileRanksFromServer", error);
        }
        else
        {
            // The ranks list is not forwarded, so receivers of 904 get a null payload and must
            // fetch the ranks elsewhere.
            ContentManager.dispatchNotification(904, null);
            Log.v("UserControllerListener", "Notification sent : NOTIFICATION_SYNC_PROFILE_RANKS_COMPLETE");
        }
    }

    private void handleError(String i_CallbackName, com.evtetec.Error i_Error)
    {
        // Every caller passes a non-null error; the error is then dispatched as 810 so listeners
        // can react to failures from any handler in this class.
        Log.w("UserController", "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")" );
        HashMap<String, Object> _actionParam = new HashMap<>();
        _actionParam.put("error", i_Error);
        ContentManager.dispatchNotification(810, _actionParam);
    }
}
