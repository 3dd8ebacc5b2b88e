/*
 * Stand-in for the ad and analytics SDK's IAPOfferInfo (com.fusepowered): an in-app purchase offer accepted by the user. The stand-in session
 * never reports one; the type exists for the listener's signatures.
 */
package com.fusepowered;

public class IAPOfferInfo {
}
