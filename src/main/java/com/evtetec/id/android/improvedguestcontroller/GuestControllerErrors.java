package com.evtetec.id.android.improvedguestcontroller;

import com.evtetec.id.android.processor.DIDInternalElement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class representing the errors returned as part of a Guest Controller response.
 * This class tries to give users a little insight into Guest Controller responses without
 * giving them too much enough data that they will be forced to separate service and code bindings.
 *
 */
@DIDInternalElement
public class GuestControllerErrors {
    private JSONArray backingJSON;

    /**
     * A null input or a missing or non-array errors field leaves an empty array, so later loops
     * run zero times.
     */
    protected GuestControllerErrors(JSONObject potentialRawErrorResponse) {
        try {
            this.backingJSON = potentialRawErrorResponse.getJSONArray("errors");
        } catch (Exception e) {
            backingJSON = new JSONArray();
        }
    }

    protected JSONObject getFirstErrorMatchingCategory(String category) {
        JSONObject error = null;
        int numberOfErrors = backingJSON.length();
        for (int i = 0; i < numberOfErrors; i++) {
            JSONObject currentJSONObject = backingJSON.optJSONObject(i);
            // Comparison is case-sensitive, unlike the older GuestControllerResponse lookup.
            if (currentJSONObject != null && category.equals(currentJSONObject.optString("category"))) {
                error = currentJSONObject;
                break;
            }
        }

        return error;
    }

    protected String getFormattedErrors() {
        StringBuilder builder = new StringBuilder();
        int numberOfErrors = backingJSON.length();
        for (int i = 0; i < numberOfErrors; i++) {
            // optJSONObject returns null for non-object entries, which would throw at the next
            // line.
            JSONObject json = backingJSON.optJSONObject(i);
            String inputName = json.optString("inputName");
            if (inputName != null) {
                builder.append(inputName);
            }

            // A comma follows each entry once anything is written, so output ends with a comma,
            // e.g. "assertion,email,".
            if (builder.length() > 0) {
                builder.append(',');
            }
        }

        return builder.toString();
    }

    @DIDInternalElement
    @Override
    public String toString() {
        String potentialDebugString;
        try {
            // Indents by two spaces; a failure in formatting gives an empty string.
            potentialDebugString = backingJSON.toString(2);
        } catch (Exception e) {
            potentialDebugString = "";
        }

        return potentialDebugString;
    }
}
