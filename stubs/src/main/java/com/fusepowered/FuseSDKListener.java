/*
 * Stand-in for the ad and analytics SDK's session listener (com.fusepowered). The stand-in
 * session (FuseSDK) calls sessionStartReceived and gameConfigurationReceived; the other callbacks
 * belong to services it does not have.
 */
package com.fusepowered;

import com.fusepowered.util.Player;

import java.util.ArrayList;
import java.util.Date;

public interface FuseSDKListener {

    void sessionStartReceived();

    void sessionLoginError(FuseError error);

    void gameConfigurationReceived();

    void accountLoginComplete(int accountStatus, String oauthToken);

    void accountLoginError(String oauthToken, FuseError error);

    void notificationAction(String action);

    void notificationWillClose();

    void friendAdded(String fuseId, FuseError error);

    void friendRemoved(String fuseId, FuseError error);

    void friendAccepted(String fuseId, FuseError error);

    void friendRejected(String fuseId, FuseError error);

    void friendsMigrated(String fuseId, FuseError error);

    void friendsListUpdated(ArrayList<Player> friends);

    void friendsListError(FuseError error);

    void purchaseVerification(int verified, String transactionId, String originalTransactionId);

    void adAvailabilityResponse(boolean available, int error);

    void adWillClose();

    void adFailedToDisplay();

    void adDidShow(int networkId, int mediaType);

    void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo);

    void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo);

    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo);

    void timeUpdated(Date time);

    void didRecieveGCMRegistrationToken(String token);
}
