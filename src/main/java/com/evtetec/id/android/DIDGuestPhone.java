package com.evtetec.id.android;

import java.security.InvalidParameterException;

import org.json.JSONObject;

/**
 * Convenience class used to hide dependencies, directly deal with the String properties of DIDGuestPhone
 */

public class DIDGuestPhone extends DIDGuestProfileProperty {

    protected static String TYPE = "type";

    public String value; // type of phone
    public String phoneGuid; // phoneGUID;
    public DIDGuestProfileStringProperty number;
    public DIDGuestProfileStringProperty prefix;
    public DIDGuestProfileStringProperty extension;


    public DIDGuestPhone(String typeOf) {
        this(typeOf, null);
    }

    public DIDGuestPhone(String typeOf, String guid) {
        // The property name comes from DIDGuestAddress.TYPE, so it only stays in step with this
        // class's TYPE while both hold "type".
        super(DIDGuestAddress.TYPE, true, IS_EDITABLE);

        if (DIDUtils.isNullOrEmpty(typeOf)) {
            throw new InvalidParameterException("Parameter 'typeOf' invalid");
        }

        this.value = typeOf;
        this.phoneGuid = guid;
    }

    @Override
    public boolean hasChanges() {
        // number, prefix and extension must be assigned before this is called, because the
        // constructors leave them null.
        return (number.hasChanged || prefix.hasChanged || extension.hasChanged);
    }

    /**
     * Generates a JSONObject that contain the changes to the phone
     *
     * @return JSONObject the json containing phone changes only
     * @throws Exception if the JSON could not be built
     */
    @Override
    public JSONObject getChangedJSON() throws Exception {
        assert (hasChanges());

        JSONObject output = new JSONObject();
        // Guid and type are always written to identify the phone; only changed fields are added
        // after them.
        output.put("phoneGuid", phoneGuid);
        output.put("type", value);

        if (number.hasChanged) {
            output.put(number.name, number.value);
        }

        if (prefix.hasChanged) {
            output.put(prefix.name, prefix.value);
        }

        if (extension.hasChanged) {
            output.put(extension.name, extension.value);
        }

        return output;
    }

}
