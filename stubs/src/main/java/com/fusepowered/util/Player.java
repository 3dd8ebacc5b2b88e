/*
 * Stand-in for the ad and analytics SDK's Player (com.fusepowered.util): a friend in a friends
 * list. The stand-in session keeps no friends; the type exists for the listener's signatures.
 */
package com.fusepowered.util;

public class Player {
}
