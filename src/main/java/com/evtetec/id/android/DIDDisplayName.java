package com.evtetec.id.android;

import org.json.JSONObject;

/**
 * Wrapper of the guest's display name; built from the whole guest JSON (null when there is no
 * guest), whose "displayName" entry it holds.
 */
public class DIDDisplayName {

    private final JSONObject displayName;

    public DIDDisplayName(JSONObject guest) {
        // optJSONObject also gives null when the entry exists but is not an object.
        displayName = guest != null ? guest.optJSONObject("displayName") : null;
    }
}
