package com.evtetec.id.android;

import org.json.JSONObject;

/**
 * Optional settings for the lightbox pages (for example profile context fields); they reach the
 * page as the "optionalConfigs" object of the request data.
 */
public class DIDOptionalConfigs {

    private final JSONObject configs = new JSONObject();

    public JSONObject toJSON() {
        // Returns the live object, not a copy, so later changes by the caller reach the request.
        return configs;
    }
}
