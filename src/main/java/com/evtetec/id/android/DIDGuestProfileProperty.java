package com.evtetec.id.android;

import org.json.JSONObject;

/**
 * A field of the guest profile with the site configuration's rules for it: whether it is required,
 * and whether the guest may edit it ("EDITABLE").
 */
public abstract class DIDGuestProfileProperty {

    protected static String IS_EDITABLE = "EDITABLE";

    public String name;
    public boolean isRequired;
    public String editable;

    public DIDGuestProfileProperty(String name, boolean isRequired, String editable) {
        this.name = name;
        this.isRequired = isRequired;
        this.editable = editable;
    }

    public boolean isEditable() {
        // Ignores case, and a null editable gives false.
        return IS_EDITABLE.equalsIgnoreCase(editable);
    }

    public abstract boolean hasChanges();

    public abstract JSONObject getChangedJSON() throws Exception;
}
