/*
 * Forwards the reward-item-bundle result to ContentManager as notification 305 under the key
 * "rewardItemBundle". An error is only logged at warning level, and in that case no notification
 * is sent.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.RewardControllerListener;
import com.evtetec.RewardItemBundle;

import java.util.HashMap;

import javax.annotation.CheckForNull;

public class RewardControllerListenerImpl extends RewardControllerListener
{
    public RewardControllerListenerImpl()
    {
        super();
    }

    @Override
    public void OnGetRewardItemBundle(@CheckForNull com.evtetec.Error error, @CheckForNull RewardItemBundle rewardItemBundle)
    {
        // On failure, listeners of 305 are not told.
        if (error != null)
        {
            handleError("OnGetRewardItemBundle", error);
        }
        else
        {
            //create param map and dispatch data
            HashMap<String, Object> _actionParam = new HashMap<>();
            // The bundle is annotated as possibly null and is stored as it is, so a successful
            // notification can still carry a null value.
            _actionParam.put("rewardItemBundle", rewardItemBundle);

            Log.v("RewardController", "Notification sent : NOTIFICATION_REWARD_ITEM_BUNDLE_COMPLETE");
            ContentManager.dispatchNotification(305, _actionParam);
        }
    }

    /**
     * The null branch logs a generic message in place of the code and type.
     */
    private void handleError(String i_CallbackName, com.evtetec.Error i_Error)
    {
        if (i_Error != null)
        {
            Log.w("RewardController", "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")");
        }
        else
        {
            Log.w("RewardController", "[" + i_CallbackName + "] Error (not specified)");
        }
    }
}
