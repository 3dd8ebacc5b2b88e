package com.evtetec.id.android;

import org.json.JSONArray;

/**
 * Wrapper of the guest's entitlements array (null when the guest has none).
 */
public class DIDEntitlements {

    private final JSONArray entitlements;

    public DIDEntitlements(JSONArray entitlements) {
        // Stored as given, without copying; null stays null.
        this.entitlements = entitlements;
    }
}
