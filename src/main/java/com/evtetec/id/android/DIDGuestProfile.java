/*
 * Builds an editable guest profile from a profile JSON object and a site configuration, where each
 * name, address and phone field becomes a DIDGuestProfileStringProperty carrying its value plus
 * required and editable flags taken from the UPDATE rules for the guest's age band. The
 * five-argument constructor does the parsing: it resolves the age-band rules first and then uses
 * them for names, addresses and phones. The six-argument constructor runs it and then overlays new
 * values from change data. Two outputs read this shared state: toClientJSON lists the editable
 * fields with their required flags, and toGuestControllerJSON sends only the changed fields with
 * the etag.
 */
package com.evtetec.id.android;

import android.util.Log;

import java.io.InvalidObjectException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents concrete DIDGuestProfile class.
 */
public class DIDGuestProfile extends DIDGuestProfileBase {

    private static String TAG = DIDGuestProfileBase.class.getSimpleName();

    /**
     * Builds the profile from the original data first, so every property exists before change data
     * is applied. changeData must be non-null, because it is logged before any check.
     */
    public DIDGuestProfile(
            JSONObject changeData,
            String swid,
            String etag,
            JSONObject displayName,
            JSONObject profile,
            JSONObject config) throws Exception {

        this(swid, etag, displayName, profile, config);

        Log.d(TAG, String.format("DIDGuestProfile CTOR Input:\n%s", changeData.toString(2)));

        // Change data may arrive wrapped in a "data" object or flat; when a "data" object is
        // present, only its keys are read.
        if (changeData.optJSONObject("data") != null) {
            changeData = changeData.optJSONObject("data");
        }

        // Names.
        setChangedValue(firstName, NAME_FIRST, changeData);
        setChangedValue(lastName, NAME_LAST, changeData);
        setChangedValue(middleName, NAME_MIDDLE, changeData);
        setChangedValue(prefix, NAME_PREFIX, changeData);
        setChangedValue(suffix, NAME_SUFFIX, changeData);
        setChangedValue(pronunciation, NAME_PRONOUNCE, changeData);

        setChangedValue(ageBand, AGEBAND, changeData);
        setChangedValue(language, LANGUAGE, changeData);
        setChangedValue(gender, GENDER, changeData);

        setChangedValue(proposedDisplayName, PROPOSED_DISPLAYNAME, changeData);

        // Addresses
        String addressTypes[] = DIDSiteConfigUtils.getAddressTypes();
        // Only address types that are both among the site's built-in types and present in the
        // addresses map are updated. For a type t, the keys read are "address.t.line1",
        // "address.t.city", "address.t.postalCode" and so on. Keys for other types are ignored.
        for (String type: addressTypes) {
            if (addresses.containsKey(type)) {
                DIDGuestAddress ga = addresses.get(type);
                setChangedValue(ga.line1, String.format("address.%s.line1", type), changeData);
                setChangedValue(ga.line2, String.format("address.%s.line2", type), changeData);
                setChangedValue(ga.line3, String.format("address.%s.line3", type), changeData);
                setChangedValue(ga.city, String.format("address.%s.city", type), changeData);
                setChangedValue(ga.state, String.format("address.%s.stateProvince", type), changeData);
                setChangedValue(ga.zip, String.format("address.%s.postalCode", type), changeData);
                setChangedValue(ga.country, String.format("address.%s.country", type), changeData);
            }
        }

        // Phones.
        String phoneTypes[] = DIDSiteConfigUtils.getPhoneTypes();
        for (String type: phoneTypes) {
            if (phones.containsKey(type)) {
                DIDGuestPhone ga = phones.get(type);
                // Phone keys follow the same "phone.<type>.<field>" form; the prefix field is read
                // from "phone.<type>.internationalPrefix".
                setChangedValue(ga.number, String.format("phone.%s.number", type), changeData);
                setChangedValue(ga.prefix, String.format("phone.%s.internationalPrefix", type), changeData);
                setChangedValue(ga.extension, String.format("phone.%s.extension", type), changeData);
            }
        }
    }

    /**
     * Parses the profile and validates it against the site configuration. Any failure is logged
     * and rethrown, so a half-built object is never returned.
     */
    public DIDGuestProfile(
            String swid,
            String etag,
            JSONObject displayName,
            JSONObject profile,
            JSONObject config) throws Exception {
        super(etag, swid);

        try {
            // A null profile is rejected here, and the catch block below logs the exception and
            // rethrows it.
            if (profile == null) {
                throw new InvalidParameterException("Parameter 'profile' does not contain a valid profile");
            }

            // A missing display-name object is replaced by an empty one, so the isNull and
            // optString calls below yield null and "" instead of failing.
            if (displayName == null) {
                displayName = new JSONObject();
            }

            Log.i(DIDLogger.tag(TAG), String.format("Profile:\n%s", profile.toString(2)));

            // get the age band for validation config
            String ageBandValue = profile.getString(AGEBAND);
            // An empty age band is rejected because the age band selects which compliance rules
            // apply.
            if (ageBandValue == null || ageBandValue.isEmpty()) {
                throw new InvalidObjectException("No AgeBand specified.");
            }

            // sc holds the per-field rules at compliance.ageBands.<ageBand>.UPDATE. A missing or
            // empty rule object fails with the same message as a missing age band.
            JSONObject sc = DIDSiteConfigUtils.getJSONForPath(config, "compliance", "ageBands", ageBandValue, "UPDATE");
            if (sc == null || sc.length() <= 0) {
                throw new InvalidObjectException("No AgeBand specified.");
            }

            // Names.
            ageBand = new DIDGuestProfileStringProperty(ageBandValue, AGEBAND, true, EDITABLE.toUpperCase());
            // Each field's required and editable flags come from sc, unlike the age band above,
            // which is always required and editable. getString throws if a name key is absent, so
            // the profile must carry every one of these keys.
            firstName = new DIDGuestProfileStringProperty(profile.getString(NAME_FIRST), NAME_FIRST, getIsRequired(sc, NAME_FIRST), getIsEditable(sc, NAME_FIRST));
            lastName = new DIDGuestProfileStringProperty(profile.getString(NAME_LAST), NAME_LAST, getIsRequired(sc, NAME_LAST), getIsEditable(sc, NAME_LAST));
            gender = new DIDGuestProfileStringProperty(profile.getString(GENDER), GENDER, getIsRequired(sc, GENDER), getIsEditable(sc, GENDER));
            middleName = new DIDGuestProfileStringProperty(profile.getString(NAME_MIDDLE), NAME_MIDDLE, getIsRequired(sc, NAME_MIDDLE), getIsEditable(sc, NAME_MIDDLE));
            prefix = new DIDGuestProfileStringProperty(profile.getString(NAME_PREFIX), NAME_PREFIX, getIsRequired(sc, NAME_PREFIX), getIsEditable(sc, NAME_PREFIX));
            suffix = new DIDGuestProfileStringProperty(profile.getString(NAME_SUFFIX), NAME_SUFFIX, getIsRequired(sc, NAME_SUFFIX), getIsEditable(sc, NAME_SUFFIX));

            language = new DIDGuestProfileStringProperty(profile.getString(LANGUAGE), LANGUAGE, getIsRequired(sc, LANGUAGE), getIsEditable(sc, LANGUAGE));
            pronunciation = new DIDGuestProfileStringProperty(profile.getString(NAME_PRONOUNCE), NAME_PRONOUNCE, getIsRequired(sc, NAME_PRONOUNCE), getIsEditable(sc, NAME_PRONOUNCE));
            // isNull is true for both an absent key and a JSON null, so either case stores a null
            // value. The proposed display name is always required and editable.
            proposedDisplayName = new DIDGuestProfileStringProperty(displayName.isNull(PROPOSED_DISPLAYNAME) ? null : displayName.optString(PROPOSED_DISPLAYNAME), PROPOSED_DISPLAYNAME, true, EDITABLE);
            // An absent display name becomes "". It is marked not required with editability "NO",
            // independent of the site rules.
            this.displayName = new DIDGuestProfileStringProperty(displayName.optString(DISPLAYNAME), DISPLAYNAME, false, "NO");

            // Addresses and phones are resolved last because they need sc, and each call replaces
            // its map.
            resolveAddresses(profile, sc);
            resolvePhones(profile, sc);
        } catch (Exception ex) {
            // The exception is rethrown unchanged, so callers see the original type.
            DIDLogger.logException(TAG, ex);
            throw ex;
        }
    }

    /**
     * Fills the addresses map from the profile's address array. Each entry takes its flags from
     * the site defaults for its type, falling back to the DEFAULT entry. Built-in types missing
     * from the profile are then added as placeholders.
     */
    private void resolveAddresses(JSONObject profile, JSONObject sc) throws Exception {

        // The local array declared next shadows this field, which is why the put below uses
        // this.addresses.
        addresses = new HashMap<>();
        JSONArray addresses = profile.optJSONArray(ADDRESSES);
        HashMap<String, DIDGuestAddress> defaults = getDefaultAddresses(sc);
        // Records which types the profile supplied, so the loop at the end adds placeholders only
        // for the built-in types that are still missing.
        HashMap<String, String> defaultsUsed = new HashMap<>();
        if (addresses != null) {
            for (int x = 0; x < addresses.length(); x++) {
                DIDGuestAddress addressConfig;
                // Each array element must be a JSON object; any other element makes this cast
                // throw.
                JSONObject a = (JSONObject)addresses.get(x);
                String addressType = a.getString("type");
                defaultsUsed.put(addressType, addressType);
                Log.i(DIDLogger.tag(TAG), String.format("Looking-up site-config values for address type: [%s]", addressType));

                // A type without its own defaults uses the DEFAULT entry. If neither exists,
                // construction fails for the whole profile.
                if (defaults.containsKey(addressType)) {
                    addressConfig = new DIDGuestAddress(defaults.get(addressType));
                } else if (defaults.containsKey(DEFAULT)) {
                    addressConfig = new DIDGuestAddress(defaults.get(DEFAULT));
                } else {
                    throw new Exception(String.format("Unable to resolve Site Config defaults for address type: [%s]", addressType));
                }

                DIDGuestAddress ga = new DIDGuestAddress(addressType, a.getString("addressGuid"));
                // getString throws when a key is absent, so every address must carry line1 to
                // line3, city, stateProvince and country. Only postalCode uses optString, so a
                // missing postal code becomes "".
                ga.line1 = new DIDGuestProfileStringProperty(a.getString("line1"), "line1", addressConfig.line1.isRequired, addressConfig.line1.editable);
                ga.line2 = new DIDGuestProfileStringProperty(a.getString("line2"), "line2", addressConfig.line2.isRequired, addressConfig.line2.editable);
                ga.line3 = new DIDGuestProfileStringProperty(a.getString("line3"), "line3", addressConfig.line3.isRequired, addressConfig.line3.editable);
                ga.city = new DIDGuestProfileStringProperty(a.getString("city"), "city", addressConfig.city.isRequired, addressConfig.city.editable);
                ga.zip = new DIDGuestProfileStringProperty(a.optString("postalCode"), "postalCode", addressConfig.zip.isRequired, addressConfig.zip.editable);
                ga.state = new DIDGuestProfileStringProperty(a.getString("stateProvince"), "stateProvince", addressConfig.state.isRequired, addressConfig.state.editable);
                ga.country = new DIDGuestProfileStringProperty(a.getString("country"), "country", addressConfig.country.isRequired, addressConfig.country.editable);

                // If two addresses share a type, the later one replaces the earlier.
                this.addresses.put(addressType, ga);
            }
        }

        // Each built-in type the profile lacks gets a placeholder built from the DEFAULT defaults,
        // with its value set to the type code. Without a DEFAULT entry the type is left out.
        for (String builtIn : DIDSiteConfigUtils.getAddressTypes()) {
            if (!defaultsUsed.containsKey(builtIn)) {
                defaultsUsed.put(builtIn, builtIn);
                if (defaults.containsKey(DEFAULT)) {
                    DIDGuestAddress a = new DIDGuestAddress(defaults.get(DEFAULT));
                    a.value = builtIn;
                    this.addresses.put(builtIn, a);
                }
            }
        }
    }

    /**
     * Mirrors resolveAddresses for phones, but with no placeholders, so types absent from the
     * profile have no entry. The defaults are only read when the profile has a phone array.
     */
    private void resolvePhones(JSONObject profile, JSONObject sc) throws Exception {

        phones = new HashMap<>();
        JSONArray profilePhones = profile.optJSONArray(PHONES);
        if (profilePhones != null) {

            HashMap<String, DIDGuestPhone> defaults = getDefaultPhones(sc);
            for (int x = 0; x < profilePhones.length(); x++) {
                DIDGuestPhone defaultPhone;
                JSONObject a = (JSONObject)profilePhones.get(x);
                String phoneType = a.getString("type");
                Log.i(DIDLogger.tag(TAG), String.format("Looking-up site-config values for phone type: [%s]", phoneType));

                if (defaults.containsKey(phoneType)) {
                    // The default phone supplies only the required and editable flags. Its values
                    // are never copied into the result.
                    defaultPhone = defaults.get(phoneType);
                } else if (defaults.containsKey(DEFAULT)) {
                    defaultPhone = defaults.get(DEFAULT);
                } else {
                    throw new Exception(String.format("Unable to resolve Site Config defaults for phone type: [%s]", phoneType));
                }

                DIDGuestPhone ga = new DIDGuestPhone(phoneType, a.getString("phoneGuid"));
                ga.number = new DIDGuestProfileStringProperty(a.getString("number"), "number", defaultPhone.number.isRequired, defaultPhone.number.editable);
                // extension and internationalPrefix are read with getString, so every phone entry
                // must carry them, along with number and phoneGuid.
                ga.extension = new DIDGuestProfileStringProperty(a.getString("extension"), "extension", defaultPhone.extension.isRequired, defaultPhone.extension.editable);
                ga.prefix = new DIDGuestProfileStringProperty(a.getString("internationalPrefix"), "internationalPrefix", defaultPhone.prefix.isRequired, defaultPhone.prefix.editable);

                // A repeated phone type replaces the earlier entry.
                phones.put(phoneType, ga);
            }
        }
    }

    /**
     * Reads sc.addresses.type, where each key is an address type code, and builds one flag-only
     * address per code. A missing addresses or type object throws.
     */
    public HashMap<String, DIDGuestAddress> getDefaultAddresses(JSONObject sc) throws Exception {

        HashMap<String, DIDGuestAddress> result = new HashMap<>();

        JSONObject addressTypes = sc.getJSONObject(ADDRESSES).getJSONObject("type");
        Iterator<String> addressTypeKeys = addressTypes.keys();
        while (addressTypeKeys.hasNext()) {

            String code = addressTypeKeys.next();
            JSONObject address = addressTypes.getJSONObject(code);

            Log.i(DIDLogger.tag(TAG), String.format("* address:\n%s", address.toString(2)));
            DIDGuestAddress ga = new DIDGuestAddress(code);
            // Values are set to the string from JSONObject.NULL.toString(). setClientOutput
            // recognises that string and sends JSON null for it.
            ga.country = new DIDGuestProfileStringProperty(JSONObject.NULL.toString(), "country", getIsRequired(address, "country"), getIsEditable(address, "country"));
            ga.zip = new DIDGuestProfileStringProperty(JSONObject.NULL.toString(), "postalCode", getIsRequired(address, "postalCode"), getIsEditable(address, "postalCode"));
            ga.state = new DIDGuestProfileStringProperty(JSONObject.NULL.toString(), "stateProvince", getIsRequired(address, "stateProvince"), getIsEditable(address, "stateProvince"));
            ga.city = new DIDGuestProfileStringProperty(JSONObject.NULL.toString(), "city", getIsRequired(address, "city"), getIsEditable(address, "city"));
            ga.line3 = new DIDGuestProfileStringProperty(JSONObject.NULL.toString(), "line3", getIsRequired(address, "line3"), getIsEditable(address, "line3"));
            ga.line2 = new DIDGuestProfileStringProperty(JSONObject.NULL.toString(), "line2", getIsRequired(address, "line2"), getIsEditable(address, "line2"));
            ga.line1 = new DIDGuestProfileStringProperty(JSONObject.NULL.toString(), "line1", getIsRequired(address, "line1"), getIsEditable(address, "line1"));

            result.put(code, ga);
        }

        return result;
    }

    /**
     * Builds one phone per code under sc.phones.type. Each value is just its field name, because
     * resolvePhones reads only the flags.
     */
    public HashMap<String, DIDGuestPhone> getDefaultPhones(JSONObject sc) throws Exception {

        HashMap<String, DIDGuestPhone> result = new HashMap<>();

        JSONObject phoneTypes = sc.getJSONObject(PHONES).getJSONObject("type");
        Iterator<String> keys = phoneTypes.keys();
        while (keys.hasNext()) {

            String code = keys.next();
            JSONObject p = phoneTypes.getJSONObject(code);

            Log.i(DIDLogger.tag(TAG), String.format("phone:\n%s", p.toString(2)));

            DIDGuestPhone phone = new DIDGuestPhone(code);
            phone.extension = new DIDGuestProfileStringProperty("extension", "extension", getIsRequired(p, "extension"), getIsEditable(p, "extension"));
            phone.number = new DIDGuestProfileStringProperty("number", "number", getIsRequired(p, "number"), getIsEditable(p, "number"));
            phone.prefix = new DIDGuestProfileStringProperty("internationalPrefix", "internationalPrefix", getIsRequired(p, "internationalPrefix"), getIsEditable(p, "internationalPrefix"));

            result.put(code, phone);
        }

        return result;
    }

    @Override
    public String toString() {
        String s;
        try {
            // Pretty-prints the client view with two-space indentation and returns "N/A" if
            // building or formatting fails.
            s = toClientJSON().toString(2);
        } catch (Exception ex) {
            DIDLogger.logException(DIDLogger.tag(TAG), ex);
            s = "N/A";
        }
        return s;
    }

    /**
     * Returns a JSONObject describing this profile.
     * @return JSONObject
     */
    public JSONObject toClientJSON() {

        // The result has the shape {"data": {...}, "required": {...}}. Top-level fields are keyed
        // by property name, address and phone fields by "category.type.field". For example, an
        // editable, required city in address type t adds "address.t.city" with its value to data
        // and "address.t.city": true to required.
        JSONObject output = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject required = new JSONObject();

        try {
            setClientOutput(firstName, data, required);
            setClientOutput(lastName, data, required);
            setClientOutput(gender, data, required);
            setClientOutput(middleName, data, required);
            setClientOutput(suffix, data, required);
            setClientOutput(prefix, data, required);
            setClientOutput(language, data, required);
            setClientOutput(pronunciation, data, required);
            setClientOutput(proposedDisplayName, data, required);
            setClientOutput(displayName, data, required);

            if (addresses != null) {
                // The iteration order follows HashMap order, which does not affect the JSON
                // objects built.
                for (String key : addresses.keySet()) {

                    DIDGuestAddress a = addresses.get(key);

                    if (a.line1.isEditable()) {
                        setAddressClientOutput(key, a.line1, data, required);
                    }

                    if (a.line2.isEditable()) {
                        setAddressClientOutput(key, a.line2, data, required);
                    }

                    if (a.line3.isEditable()) {
                        setAddressClientOutput(key, a.line3, data, required);
                    }

                    if (a.city.isEditable()) {
                        setAddressClientOutput(key, a.city, data, required);
                    }

                    if (a.state.isEditable()) {
                        setAddressClientOutput(key, a.state, data, required);
                    }

                    if (a.zip.isEditable()) {
                        setAddressClientOutput(key, a.zip, data, required);
                    }

                    if (a.country.isEditable()) {
                        setAddressClientOutput(key, a.country, data, required);
                    }
                }
            }

            if (phones != null) {
                for (String key : phones.keySet()) {

                    DIDGuestPhone a = phones.get(key);
                    String value = a.value;

                    if (a.number.isEditable()) {
                        setPhoneClientOutput(key, a.number, data, required);
                    }
                    if (a.extension.isEditable()) {
                        setPhoneClientOutput(key, a.extension, data, required);
                    }
                    if (a.prefix.isEditable()) {
                        setPhoneClientOutput(key, a.prefix, data, required);
                    }
                }
            }

            // Both keys are added only after every field succeeds. If an exception is caught, the
            // returned object lacks them.
            output.put("data", data);
            output.put("required", required);
        } catch (Exception ex) {
            DIDLogger.logException(TAG, ex);
        }
        return output;
    }

    /**
     * Returns a JSONObject holding the changed values, the proposed display name and the etag.
     * @return JSONObject
     */
    public JSONObject toGuestControllerJSON() throws Exception {

        // The profile object holds only changed name fields, plus an addresses or phones array
        // only when at least one entry changed. A displayName object is added only when the
        // proposed display name changed, and the etag is always included.
        JSONObject output = new JSONObject();
        JSONObject profile = new JSONObject();

        addIfChanged(prefix, profile);
        addIfChanged(pronunciation, profile);
        addIfChanged(firstName, profile);
        addIfChanged(middleName, profile);
        addIfChanged(lastName, profile);
        addIfChanged(suffix, profile);
        addIfChanged(language, profile);
        addIfChanged(gender, profile);

        DIDGuestAddress a;
        if (addresses != null) {

            boolean hasChanges = false;
            // Each address contributes its own getChangedJSON, and the array is attached only if
            // some address changed, so unchanged addresses are never sent.
            JSONArray addresses = new JSONArray();
            for (String key : this.addresses.keySet()) {
                a = this.addresses.get(key);
                if (a.hasChanges()) {
                    hasChanges = true;
                    addresses.put(a.getChangedJSON());
                }
            }

            if (hasChanges) {
                profile.put("addresses", addresses);
            }
        }

        DIDGuestPhone p;
        if (phones != null) {

            boolean hasChanges = false;
            JSONArray phones = new JSONArray();
            for (String key : this.phones.keySet()) {
                p = this.phones.get(key);
                if (p.hasChanges()) {
                    hasChanges = true;
                    phones.put(p.getChangedJSON());
                }
            }

            if (hasChanges) {
                profile.put("phones", phones);
            }
        }

        // Format proposed display name.
        JSONObject displayName = null;
        // proposedDisplayName is always assigned by the constructor, so no null check is needed
        // here.
        if (proposedDisplayName.hasChanged) {
            displayName = new JSONObject();
            displayName.put(proposedDisplayName.name, proposedDisplayName.value);
        }

        if (displayName != null) {
            output.put("displayName", displayName);
        }

        output.put("profile", profile);
        output.put("etag", etag);
        return output;
    }

    /**
     * Writes the property under its own name only when its hasChanged flag is set. A changed
     * property whose value is null is not kept, because org.json's put with a null value removes
     * the key.
     */
    private void addIfChanged(DIDGuestProfileStringProperty property, JSONObject profile) throws Exception {
        if (property.hasChanged) {
            profile.put(property.name, property.value);
        }
    }

    // sets the client side (JS) output.
    private void setClientOutput(DIDGuestProfileStringProperty prop, JSONObject data, JSONObject req) throws Exception {
        // Non-editable properties are left out of both data and required.
        if (prop.isEditable()) {
            // The reference comparison matches the placeholder string stored by
            // getDefaultAddresses and turns it into JSON null.
            Object o = (prop.value == JSONObject.NULL.toString() ? JSONObject.NULL : prop.value);
            // A null value becomes JSON null, because putOpt would otherwise skip the key and the
            // client would not see the field.
            data.putOpt(prop.name, o == null ? JSONObject.NULL : o);
            // The required map uses the same key as data, so the client can pair each value with
            // its flag.
            req.put(prop.name, prop.isRequired);
        }
    }

    private void setAddressClientOutput(String type, DIDGuestProfileStringProperty prop, JSONObject data, JSONObject req) throws Exception {
        setClientOutput("address", type, prop, data, req);
    }

    private void setPhoneClientOutput(String type, DIDGuestProfileStringProperty prop, JSONObject data, JSONObject req) throws Exception {
        setClientOutput("phone", type, prop, data, req);
    }

    /**
     * Same as the two-argument version, but keys the entry as category.type.name. For example,
     * category "phone", type t and property "number" give "phone.t.number".
     */
    private void setClientOutput(String category, String type, DIDGuestProfileStringProperty prop, JSONObject data, JSONObject req) throws Exception {
        if (prop.isEditable()) {
            String propertyName = String.format("%s.%s.%s", category, type, prop.name);
            Object o = (prop.value == JSONObject.NULL.toString() ? JSONObject.NULL : prop.value);
            data.putOpt(propertyName, o == null ? JSONObject.NULL : o);
            req.put(propertyName, prop.isRequired);
        }
    }

    /**
     * A key that is absent, JSON null or empty leaves the property unchanged. Change data can
     * therefore set a value but never clear one; for example, an empty first name in the change
     * data keeps the current first name.
     */
    private static void setChangedValue(DIDGuestProfileStringProperty p, String key, JSONObject input) {
        String s = input.isNull(key) ? null : input.optString(key);
        if (!DIDUtils.isNullOrEmpty(s)) {
            p.setValue(s);
        }
    }
}
