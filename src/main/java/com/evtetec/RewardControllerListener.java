/*
 * One callback in which both the error and the bundle are nullable, so implementations must handle
 * either being null.
 */
package com.evtetec;

import javax.annotation.CheckForNull;

public abstract class RewardControllerListener {

    public abstract void OnGetRewardItemBundle(@CheckForNull Error RewardControllerListener_error, @CheckForNull RewardItemBundle RewardControllerListener_rewardItemBundle);

}
