/*
 * Stand-in for the ad and analytics SDK's RewardedInfo (com.fusepowered): the reward of a completed rewarded ad. The stand-in session
 * never reports one; the type exists for the listener's signatures.
 */
package com.fusepowered;

public class RewardedInfo {
}
