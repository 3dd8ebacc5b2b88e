/*
 * Parses a request JSON string into a flat object of keys to values plus an optional callback
 * name. The request gives either "keys", as an array of names or an object, or "data", as an
 * object of key/value pairs. Storage strategies walk getData's keys to decide what to read, write
 * or clear, and setData fills in values read back. formatResponse then serializes the result.
 */
package com.evtetec.id.android.localdata;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for DIDLocalData javascript string object.
 *
 */
@DIDInternalElement
public class DIDLocalData {

    private static final String TAG = DIDLocalData.class.getSimpleName();

    /**
     * Field names read from the incoming JSON; "keys" is used whenever it is present and not null,
     * otherwise "data".
     */
    private static final String KEYS = "keys";

    private static final String DATA = "data";

    private static final String CALLBACK = "callback";

    private String callback;

    private JSONObject data;
    
    /**
     * Constructs the local data container from the provided JSON formatted string. It uses
     * {@link DIDLogger} and logs {@link Exception} <code>e</code> in case <code>localDataAsJsonString</code> encountered a problem parsing into JSON.
     * 
     * @param localDataAsJsonString
     *            JSON formatted string with an optional callback and either keys or data
     * @throws LocalDataException if the string cannot be parsed
     */
    @DIDInternalElement
    public DIDLocalData(String localDataAsJsonString) throws LocalDataException {
        // Any exception while parsing, such as malformed text, is logged and rethrown as a
        // LocalDataException with the default message.
        JSONObject jLocalData = null;
        try {
            jLocalData = new JSONObject(localDataAsJsonString);
        }
        catch (Exception e) {
            DIDLogger.logException(TAG, e);
            throw new LocalDataException();
        }

        // pull out the callback for later use
        if (!jLocalData.isNull(CALLBACK)) {
            // A missing or JSON-null callback leaves the field null, so hasCallback returns false.
            try {
                this.callback = jLocalData.getString(CALLBACK);
            }
            catch (Exception e) {
                DIDLogger.logException(TAG, e);
                throw new LocalDataException();
            }
        }

        try {
            data = new JSONObject();
            // If "data" is also missing, get throws a JSONException, which becomes a
            // LocalDataException carrying its message; a JSON-null "data" matches neither branch
            // and leaves data empty.
            Object keysObj = !jLocalData.isNull(KEYS) ? jLocalData.get(KEYS) : jLocalData.get(DATA);
            if (keysObj instanceof JSONObject) {
                JSONObject keysJSON = (JSONObject)keysObj;
                for(Iterator<String> iter = keysJSON.keys(); iter.hasNext();) {
                    String k = iter.next();
                    // Null values become "" and others are turned into strings, so
                    // {"a":null,"b":5} yields {"a":"","b":"5"}.
                    String v = keysJSON.isNull(k) ? "" : keysJSON.getString(k);  
                    data.put(k, v);
                }
            }
            else if(keysObj instanceof JSONArray) {
                JSONArray keysJSON = (JSONArray)keysObj;
                for (int i = 0, length = keysJSON.length(); i < length; i++) {
                    String k = keysJSON.getString(i);
                    data.put(k, "");
                }
            }
        }
        catch (JSONException e) {
            DIDLogger.logException(TAG, e);
            throw new LocalDataException(e.getLocalizedMessage());
        }
    }

    @DIDInternalElement
    public boolean hasCallback() {
        return !DIDUtils.isNullOrEmpty(callback);
    }

    @DIDInternalElement
    public String getCallback() {
        return callback;
    }

    /**
     * A null or empty value is ignored and the key keeps its earlier value. A value that parses as
     * a JSON object is stored as a nested object, so the stored guest record returns as structure.
     * Any other text is stored as a plain string.
     */
    @DIDInternalElement
    public void setData(String key, String value) {
        if (!DIDUtils.isNullOrEmpty(value)) {
            try {
                JSONObject guestJSON = new JSONObject(value);
                data.put(key, guestJSON);
            }
            catch (JSONException e) {
                // Reached when the value is not a JSON object; it is then stored as plain text.
                try {
                    data.put(key, value);
                }
                catch (JSONException e1) {
                    DIDLogger.logException(TAG, e1);
                }
            }
        }
    }

    @DIDInternalElement
    public JSONObject getData() {
        return data;
    }
    
    @DIDInternalElement
    public boolean hasData() {
        return data != null && data.length() > 0;
    }

    @DIDInternalElement
    public String formatResponse() {
        // Returns null, not "{}", when there are no keys, so toString can also return null.
        String result = null;
        if (hasData()) {
            result = data.toString();
        }
        return result;
    }

    /**
     * Formats the local data key value pairs to {@link String}.
     * 
     * @return {@link String} of the JSON formatted local data values
     */
    @Override
    public String toString() {
        return this.formatResponse();
    }

    /**
     * A non-static inner class, so each instance needs an enclosing DIDLocalData; the constructor
     * can create one because it runs inside that instance.
     */
    @DIDInternalElement
    public class LocalDataException extends Exception {
        private static final long serialVersionUID = 1L;

        private static final String DEFAULT_MESSAGE = "Invalid DIDLocalData object";

        @DIDInternalElement
        public LocalDataException() {
            super(DEFAULT_MESSAGE);
        }

        @DIDInternalElement
        public LocalDataException(String message) {
            super(message);
        }
    }
}
