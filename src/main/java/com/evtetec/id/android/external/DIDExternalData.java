/*
 * Holds what an external provider returns for a user: a namespace, an external ID, a token, and a
 * profile JSON object. Subclasses fill these in parseSocialData through the protected setters, and
 * the profile setters route through setProfileData, which writes string values under fixed keys.
 * Readers use the public getters or getLoginInput, which packs the namespace, ID, token and email
 * into one JSON object for a login request. The email and display name are not fields of their
 * own; they are read back from the profile.
 */
package com.evtetec.id.android.external;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.processor.DIDInternalElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>DID External Data abstract class</h1> This is the Data class to be extended by DID External
 * data.
 */
@DIDInternalElement
public abstract class DIDExternalData {


    private static final String TAG = DIDExternalData.class.getSimpleName();

    public static final String ACCOUNT_NAME_KEY = "accountName";
    public static final String EMAIL_KEY = "email";
    public static final String NAMESPACE_KEY = "namespace";
    public static final String OPTIONAL_CONFIGS_KEY = "optionalConfigs";
    public static final String EXTERNAL_ID_KEY = "externalId";
    public static final String EXTERNAL_DISPLAY_NAME = "externalDisplayName";
    public static final String EXTERNAL_TOKEN_KEY = "externalToken";
    public static final String USER_PROFILE_KEY = "userProfile";

    /**
     * The three identity fields stay null until set, while the profile starts as an empty object.
     */
    private String namespace = null;
    private String externalId = null;
    private String externalToken = null;
    private JSONObject profile = new JSONObject();

    @DIDInternalElement
    public DIDExternalData() {
    }

    /**
     * Stores the namespace.
     * @param value The namespace to identify the external.
     */
    protected void setNamespace(String value) {
        namespace = value;
    }
    /**
     * Stores the external ID.
     * @param value The ID to identify the external user.
     */
    @DIDInternalElement
    public void setExternalId(String value) {
        externalId = value;
    }
    /**
     * Stores the external token.
     * @param value The token issued by the external provider.
     */
    @DIDInternalElement
    public void setExternalToken(String value) {
        externalToken = value;
    }

    /**
     * If setProfileJSON has stored null, a new empty object is created first. A null key or value
     * is ignored, so passing null never removes an entry that is already present.
     */
    protected void setProfileData(String key, String value) {
        if (profile == null) {
            profile = new JSONObject();
        }
        if (key != null && value != null) {
            try {
                profile.put(key, value);
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
    }

    protected void setAccountName(String value) {
        setProfileData(ACCOUNT_NAME_KEY, value);
    }

    protected void setEmail(String value) {
        setProfileData(EMAIL_KEY, value);
    }

    protected void setDateOfBirth(String value) {
        setProfileData("dateOfBirth", value);
    }

    protected void setPrefix(String value) {
        setProfileData("prefix", value);
    }

    protected void setFirstName(String value) {
        setProfileData("firstName", value);
    }

    protected void setMiddleName(String value) {
        setProfileData("middleName", value);
    }

    protected void setLastName(String value) {
        setProfileData("lastName", value);
    }

    protected void setSuffix(String value) {
        setProfileData("suffix", value);
    }

    protected void setDisplayName(String value) {
        setProfileData("displayName", value);
    }

    protected void setGender(String value) {
        setProfileData("gender", value);
    }

    protected void setLanguagePreference(String value) {
        setProfileData("languagePreference", value);
    }

    /**
     * Stores the given object itself, replacing all earlier profile entries.
     */
    protected void setProfileJSON(JSONObject value) {
        profile = value;
    }

    /**
     * Parses the given JSON text into the profile; invalid JSON leaves an empty profile.
     */
    protected void setProfileString(String value) {
        // A null value leaves the current profile unchanged.
        if (value != null) {
            try {
                setProfileJSON(new JSONObject(value));
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
                setProfileJSON(new JSONObject());
            }
        }
    }

    /**
     * Retrieves stored namespace.
     * @return namespace
     */
    @DIDInternalElement
    public String getNamespace() {
        return namespace;
    }

    /**
     * Retrieves stored ID.
     * @return id
     */
    @DIDInternalElement
    public String getExternalId() {
        return externalId;
    }

    /**
     * Retrieves stored Token.
     * @return token
     */
    @DIDInternalElement
    public String getExternalToken() {
        return externalToken;
    }

    @DIDInternalElement
    public String getEmail() {
        return getProfileData(EMAIL_KEY);
    }

    @DIDInternalElement
    public String getDisplayName() {
        return getProfileData("displayName");
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, and either way null is
     * returned. Otherwise Android's getString coerces non-string values, so a stored number 5
     * comes back as "5".
     */
    private String getProfileData(String key) {
        String value = null;

        if (!profile.isNull(key)) {
            try {
                value = profile.getString(key);
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }

        return value;
    }

    protected String getAccountName() {
        return getProfileData(ACCOUNT_NAME_KEY);
    }

    protected String getDateOfBirth() {
        return getProfileData("dateOfBirth");
    }

    protected String getPrefix() {
        return getProfileData("prefix");
    }

    protected String getFirstName() {
        return getProfileData("firstName");
    }

    protected String getMiddleName() {
        return getProfileData("middleName");
    }

    protected String getLastName() {
        return getProfileData("lastName");
    }

    protected String getSuffix() {
        return getProfileData("suffix");
    }

    protected String getGender() {
        return getProfileData("gender");
    }

    protected String getLanguagePreference() {
        return getProfileData("languagePreference");
    }

    @DIDInternalElement
    public JSONObject getProfileJSON() {
        return profile;
    }

    protected String getProfileString() {
        return profile != null ? profile.toString() : null;
    }

    /**
     * setNamespace is protected and has no public counterpart, so the namespace can only be set
     * from a subclass such as this method's implementation.
     */
    @DIDInternalElement
    public abstract void parseSocialData(Object socialData);

    /**
     * In Android's org.json, put with a null value removes the key, so a missing namespace, ID or
     * token is left out rather than written as null. Email is added only when the profile has one.
     * For example, namespace "AM-GOOGLE", ID "123", no token and no email gives
     * {"namespace":"AM-GOOGLE","externalId":"123"}. If a JSONException is thrown, the method
     * returns null.
     */
    @DIDInternalElement
    public JSONObject getLoginInput() {
        JSONObject params = new JSONObject();
        try {
            params.put(NAMESPACE_KEY, getNamespace());
            params.put(EXTERNAL_ID_KEY, getExternalId());
            params.put(EXTERNAL_TOKEN_KEY, getExternalToken());
            if (getEmail() != null)
                params.put(EMAIL_KEY, getEmail());
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
            params = null;
        }

        return params;
    }

}
