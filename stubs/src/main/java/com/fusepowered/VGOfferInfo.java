/*
 * Stand-in for the ad and analytics SDK's VGOfferInfo (com.fusepowered): a virtual goods offer accepted by the user. The stand-in session
 * never reports one; the type exists for the listener's signatures.
 */
package com.fusepowered;

public class VGOfferInfo {
}
