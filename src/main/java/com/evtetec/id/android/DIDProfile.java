/*
 * Every accessor goes through has and get, which treat a key as present only when it exists and
 * its string form is non-empty. As a result, a key with an empty value reads the same as a missing
 * one everywhere.
 */
package com.evtetec.id.android;

import com.evtetec.id.android.constants.DIDProfileConst;

import org.json.JSONObject;

/**
 * Wrapper of the guest's profile JSON (null when there is none). A getter returns null for a field
 * the profile lacks, except getAgeBand, which returns "" then.
 */
public class DIDProfile implements DIDProfileConst {

    private final JSONObject profile;

    public DIDProfile(JSONObject profile) {
        this.profile = profile;
    }

    public boolean hasFirstName() {
        return has(FIRST_NAME_KEY);
    }

    public String getFirstName() {
        return get(FIRST_NAME_KEY);
    }

    public boolean hasEmail() {
        return has(EMAIL_KEY);
    }

    public String getEmail() {
        return get(EMAIL_KEY);
    }

    public boolean hasUsername() {
        return has(USERNAME_KEY);
    }

    public String getUsername() {
        return get(USERNAME_KEY);
    }

    public boolean hasAgeBand() {
        return has(AGE_BAND_KEY);
    }

    public String getAgeBand() {
        return has(AGE_BAND_KEY) ? get(AGE_BAND_KEY) : "";
    }

    public boolean hasCountryCodeDetected() {
        return has(COUNTRY_CODE_DETECTED_KEY);
    }

    public String getCountryCodeDetected() {
        return get(COUNTRY_CODE_DETECTED_KEY);
    }

    /**
     * For {"email":""}, hasEmail is false and getEmail returns null, exactly as if the key were
     * absent.
     */
    private boolean has(String key) {
        return DIDUtils.hasKey(profile, key) && !DIDUtils.isNullOrEmpty(profile.optString(key));
    }

    /**
     * Repeats the has check, so get never returns "": an empty value comes back as null.
     */
    private String get(String key) {
        return has(key) ? profile.optString(key) : null;
    }
}
