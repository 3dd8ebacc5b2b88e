package com.evtetec.id.android;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DIDSiteConfigUtils {
    static final String ADDRESSES_FIELD_NAME = "addresses";
    static final String TEMPLATE_FIELD_NAME = "DEFAULT";
    static final String PASSWORD_FIELD_KEY = "password";
    static final String PHONES_FIELD_NAME = "phones";
    static final String ADDRESS_GUID_FIELD = "addressGuid";
    static final String PHONE_GUID_FIELD = "phoneGuid";

    private static String[] addressTypes = new String[] {
            "BILLING",
            "HOME",
            "SCHOOL",
            "SHIPPING",
            "WORK"
    };

    private static String[] phoneTypes = new String[] {
            "DAY",
            "MOBILE",
            "NIGHT"
    };

    /**
     * Gets the JSONObject for the path based off the provided JSONObject.
     * @param rootConfig the base JSONObject
     * @param path the path to traverse.  For instance to get "DEFAULT" under "accounts" you would call
     *             {@code DIDSiteConfigUtils.getJSONForPath(config, "accounts", TEMPLATE_FIELD_NAME); }
     * @return the JSONObject returned at that location; null if the last segment is missing,
     *         or an empty JSONObject if an earlier segment is missing
     */
    protected static JSONObject getJSONForPath(JSONObject rootConfig, String... path) {
        JSONObject returnValue = rootConfig;
        for (String pathSegment : path) {
            // The loop ends at the first missing segment, so later segments are never looked up.
            if (returnValue == null) {
                returnValue = new JSONObject();
                break;
            }
            returnValue = returnValue.optJSONObject(pathSegment);
        }
        return returnValue;
    }

    public static String[] getAddressTypes() {
        // Returns the shared static array, so any change a caller makes to it is seen by every
        // other caller.
        return addressTypes;
    }

    public static String[] getPhoneTypes() {
        return phoneTypes;
    }

    /**
     * Filters the profile fields of a template down to the editable ones.
     * @param profileFieldTemplate the template for the profile fields, for example: address or phone
     * @return a JSONObject containing only the profile fields that are editable
     */
    public static JSONObject filterEditableProfileFields(JSONObject profileFieldTemplate) {
        JSONObject filteredProfileFields = new JSONObject();
        Iterator<String> keys = profileFieldTemplate.keys();

        while (keys.hasNext()) {
            final String key = keys.next();
            // A value that is not an object makes profileField null, and the next line then throws
            // NullPointerException.
            JSONObject profileField = profileFieldTemplate.optJSONObject(key);
            // Only an exact, case-sensitive "EDITABLE" passes; a missing field yields "" and is
            // dropped.
            if ("EDITABLE".equals(profileField.optString("editable"))) {
                try {
                    filteredProfileFields.put(key, profileField);
                } catch (JSONException e) {
                    Log.wtf(DIDSiteConfigUtils.class.getSimpleName(), "Error when filtering editable profile fields. This shouldn't happen!", e);
                }
            }
        }

        return filteredProfileFields;
    }
}
