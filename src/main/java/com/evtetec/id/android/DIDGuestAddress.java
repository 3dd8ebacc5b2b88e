package com.evtetec.id.android;

import java.security.InvalidParameterException;

import org.json.JSONObject;

/*
 * An address made of a type, a guid and seven string properties
 * (line1, line2, line3, city, state, zip, country). Only changed
 * string properties are written to the changed JSON.
 */

public class DIDGuestAddress extends DIDGuestProfileProperty {

    /**
     * Used as the property name passed to the superclass; DIDGuestPhone reuses it too.
     */
    protected static String TYPE = "type";

    // AddressID
    public String addressGuid; // here addressID; its same as addressGUID;

    // type of the address
    public String value;

    public DIDGuestProfileStringProperty line1;
    public DIDGuestProfileStringProperty line2;
    public DIDGuestProfileStringProperty line3;
    public DIDGuestProfileStringProperty city;
    public DIDGuestProfileStringProperty state;
    public DIDGuestProfileStringProperty zip;
    public DIDGuestProfileStringProperty country;

    /**
     * Create a new DIDGuestAddress
     *
     * @param typeOfAddress the type of the address
     */
    public DIDGuestAddress(String typeOfAddress) {
        this(typeOfAddress, null);
    }

    /**
     * Create a new DIDGuestAddress as a copy of the given address, without its guid
     *
     * @param addr the address to copy
     */
    public DIDGuestAddress(DIDGuestAddress addr) {
        // This copy constructor uses the copied name and editability, unlike the type constructor,
        // which always uses TYPE.
        super(addr.name, addr.isRequired, addr.editable);

        this.value = addr.value;

        // The guid is left out so the copy is sent as a separate address rather than overwriting
        // the original.
        this.addressGuid = null;

        this.line1 = new DIDGuestProfileStringProperty(addr.line1);
        this.line2 = new DIDGuestProfileStringProperty(addr.line2);
        this.line3 = new DIDGuestProfileStringProperty(addr.line3);
        this.city = new DIDGuestProfileStringProperty(addr.city);
        this.state = new DIDGuestProfileStringProperty(addr.state);
        this.zip = new DIDGuestProfileStringProperty(addr.zip);
        this.country = new DIDGuestProfileStringProperty(addr.country);
    }

    /**
     * Create a new DIDGuestAddress
     *
     * @param typeOfAddress the type of the address
     * @param addressGuid   the address guid that has the given typeOfAddress
     */
    public DIDGuestAddress(String typeOfAddress, String addressGuid) {
        super(TYPE, true, IS_EDITABLE);

        // Rejects a null or empty type; the line properties are not set by this constructor and
        // stay null until assigned.
        if (DIDUtils.isNullOrEmpty(typeOfAddress)) {
            throw new InvalidParameterException("Parameter 'typeValue' invalid");
        }

        this.value = typeOfAddress;
        this.addressGuid = addressGuid;
    }

    @Override
    public boolean hasChanges() {
        // Every line property must be assigned first, otherwise this throws NullPointerException.
        return line1.hasChanged
                || line2.hasChanged
                || line3.hasChanged
                || city.hasChanged
                || state.hasChanged
                || zip.hasChanged
                || country.hasChanged;
    }

    @Override
    public JSONObject getChangedJSON() throws Exception {
        assert (hasChanges());

        JSONObject output = new JSONObject();

        // Guid and type are always written so the receiver can find the address; only the changed
        // line properties follow, under their own names.
        output.put("addressGuid", addressGuid);
        output.put("type", value);

        if (line1.hasChanged) {
            output.put(line1.name, line1.value);
        }

        if (line2.hasChanged) {
            output.put(line2.name, line2.value);
        }

        if (line3.hasChanged) {
            output.put(line3.name, line3.value);

        }

        if (city.hasChanged) {
            output.put(city.name, city.value);
        }

        if (state.hasChanged) {
            output.put(state.name, state.value);
        }

        if (zip.hasChanged) {
            output.put(zip.name, zip.value);
        }

        if (country.hasChanged) {
            output.put(country.name, country.value);
        }

        return output;
    }

}
