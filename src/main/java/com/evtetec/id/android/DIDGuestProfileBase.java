/*
 * Subclasses hold an editable profile as one DIDGuestProfileStringProperty per name-like field,
 * plus maps of addresses and phones keyed by string. The base keeps the profile's etag and swid.
 * It also reads each field's required flag and editable value from a site configuration section,
 * which a subclass passes into each property it builds. setEtag is the only way to change the etag
 * after construction.
 */
package com.evtetec.id.android;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fields and site configuration rules of an editable guest profile. The constants are the keys of
 * the guest profile and of the site configuration.
 */
public abstract class DIDGuestProfileBase {

    protected static final String NAME_FIRST = "firstName";
    protected static final String NAME_LAST = "lastName";
    protected static final String NAME_MIDDLE = "middleName";
    protected static final String NAME_PREFIX = "prefix";
    protected static final String NAME_SUFFIX = "suffix";
    protected static final String NAME_PRONOUNCE = "pronunciationName";
    protected static final String AGEBAND = "ageBand";
    protected static final String LANGUAGE = "languagePreference";
    protected static final String GENDER = "gender";
    protected static final String PROPOSED_DISPLAYNAME = "proposedDisplayName";
    protected static final String DISPLAYNAME = "displayName";
    protected static final String ADDRESSES = "addresses";
    protected static final String PHONES = "phones";
    protected static final String DEFAULT = "DEFAULT";
    protected static final String EDITABLE = "EDITABLE";

    /**
     * Stays as constructed until setEtag replaces it; subclasses read it directly.
     */
    protected String etag;
    protected String swid;

    protected DIDGuestProfileStringProperty firstName;
    protected DIDGuestProfileStringProperty lastName;
    protected DIDGuestProfileStringProperty middleName;
    protected DIDGuestProfileStringProperty prefix;
    protected DIDGuestProfileStringProperty suffix;
    protected DIDGuestProfileStringProperty pronunciation;
    protected DIDGuestProfileStringProperty ageBand;
    protected DIDGuestProfileStringProperty language;
    protected DIDGuestProfileStringProperty gender;
    protected DIDGuestProfileStringProperty proposedDisplayName;
    protected DIDGuestProfileStringProperty displayName;

    /**
     * Keyed by string; the base never fills these maps, so they stay null until a subclass assigns
     * them.
     */
    protected HashMap<String, DIDGuestAddress> addresses;
    protected HashMap<String, DIDGuestPhone> phones;

    protected DIDGuestProfileBase(String etag, String swid) {
        this.etag = etag;
        this.swid = swid;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * The field's "required" flag in a site configuration section, false when absent.
     */
    protected boolean getIsRequired(JSONObject config, String key) {
        // A null section, or an entry for the key that is not a JSON object, gives false. For
        // example, {"firstName":{"required":true}} with key "firstName" gives true, while
        // {"firstName":{}} gives false.
        JSONObject field = config != null ? config.optJSONObject(key) : null;
        return field != null && field.optBoolean("required");
    }

    /**
     * The field's "editable" value in a site configuration section, "" when absent.
     */
    protected String getIsEditable(JSONObject config, String key) {
        // Returns "" rather than null, so a caller can compare the result against EDITABLE without
        // a null check. For example, {"gender":{"editable":"EDITABLE"}} with key "gender" gives
        // "EDITABLE".
        JSONObject field = config != null ? config.optJSONObject(key) : null;
        return field != null ? field.optString("editable") : "";
    }
}
