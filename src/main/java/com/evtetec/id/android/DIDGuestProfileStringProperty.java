package com.evtetec.id.android;

import org.json.JSONObject;

/**
 * A string field of the guest profile and whether it was changed since it was read.
 */
public class DIDGuestProfileStringProperty extends DIDGuestProfileProperty {

    public String value;
    /**
     * Set only by setValue, even for an unchanged value; the constructors leave it false, so a
     * copy starts unchanged.
     */
    public boolean hasChanged;

    public DIDGuestProfileStringProperty(String value, String name, boolean isRequired, String editable) {
        super(name, isRequired, editable);
        this.value = value;
    }

    /**
     * Copies the field; the value is the same String object, which callers compare by reference.
     */
    public DIDGuestProfileStringProperty(DIDGuestProfileStringProperty property) {
        this(property.value, property.name, property.isRequired, property.editable);
    }

    public void setValue(String value) {
        this.value = value;
        this.hasChanged = true;
    }

    @Override
    public boolean hasChanges() {
        return hasChanged;
    }

    @Override
    public JSONObject getChangedJSON() throws Exception {
        JSONObject output = new JSONObject();
        if (hasChanged) {
            // A changed null value writes nothing, since put with null removes the key, so the
            // output is empty.
            output.put(name, value);
        }
        return output;
    }
}
