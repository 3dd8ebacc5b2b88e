/*
 * Stand-in for the ad and analytics SDK's FuseError (com.fusepowered): an error reported to a session listener. The stand-in session
 * never reports one; the type exists for the listener's signatures.
 */
package com.fusepowered;

public class FuseError {
}
