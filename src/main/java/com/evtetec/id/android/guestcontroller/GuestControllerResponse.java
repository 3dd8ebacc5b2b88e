package com.evtetec.id.android.guestcontroller;

import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Custom response for guest controller.  Includes http details like header
 * and status codes, along with the raw json.
 */
@DIDInternalElement
public class GuestControllerResponse {

    /**
     * Compared against the key category after upper-casing, because getKeyCategory lower-cases it.
     */
    private static final List<String> KEY_CATEGORIES_INDICATING_SUCCESS_FALSE = Arrays.asList(
            "GC_CODE_OR_CONFIG_ERROR",
            "SYSTEM_UNAVAILABLE",
            "UNKNOWN_ERROR",
            "SERVICE_UNAVAILABLE"
    );

    private int statusCode;
    private Map<String, String> headers;
    private JSONObject raw;
    private JSONObject data;
    /**
     * Caches the derived key code; a null here means not yet found, so lookups repeat until one
     * matches.
     */
    private String keyError;

    @SerializedName("error")
    private Error error;

    public static final String ETAG = "eTag";

    public JSONObject getRaw() {
        return raw;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public JSONObject getData() {
        return data;
    }
    public void setData(JSONObject data) {
        this.data = data;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * False when data was null in the body or is an empty object.
     */
    public boolean hasData() {
        return !DIDUtils.isNullOrEmpty(data);
    }

    public boolean hasError() {
        return error != null;
    }

    /**
     * Get the key code of the error.
     * <p>For example, if the response data was:
     * <pre><code>
     * "data": {},
     * "error": {
     *   "conversationId": "01016D25410A41FED7CC3E1C16",
     *   "correlationId": "",
     *   "keyCategory": "VALIDATION_FAILURE",
     *   "errors": [
     *     {
     *       "category": "GC_GENERAL_ERROR",
     *       "code": "SCHEMA_VALIDATION_FAILED"
     *     },
     *     {
     *       "category": "VALIDATION_FAILURE",
     *       "code": "MISSING_VALUE",
     *       "inputName": "assertion"
     *     }
     *   ]
     * }
     * </code></pre>
     * This value would correspond to the code MISSING_VALUE.
     * In the case that there was more than one category and code element at the same json level
     * as the key category, this method would attempt to handle that.
     * <p><strong>For a successful response, this method is unlikely to return meaningful results.</strong>
     * <p>Further reading on handling the response in this case:
     * {@link #getError()}
     * @return The error code based on the key category of the error received from Guest Controller.
     */
    protected String getKeyError() {
        // Reads the cache into a local so a failed search still returns null.
        String keyError = this.keyError;
        if (keyError != null) {
            // already derived
        } else if (!hasError() || getError().getKeyCategory() == null || !getError().hasErrors()) {
            // No error; or no errors assigned; or no key category
        } else {
            for (GCError e : getError().getErrors()) {
                // getKeyCategory is lower-cased, so the comparison ignores case; a null category
                // on an entry throws here.
                if (e.getCategory().equalsIgnoreCase(getError().getKeyCategory())) {
                    // The first match wins; with the documented example the result is
                    // MISSING_VALUE, not SCHEMA_VALIDATION_FAILED.
                    this.keyError = e.getCode();
                    break;
                }
            }
            keyError = this.keyError;
        }
        return keyError;
    }

    /**
     * Determine simply whether or not this request was successful
     * @return true if the request succeeded, false otherwise
     */
    @DIDInternalElement
    public boolean isSuccess() {
        // A response without an error block, or with a category outside the list, counts as
        // success, so validation failures still report true.
        boolean isSuccess = true;
        if (hasError()) {
            String keyCategory = getError().getKeyCategory();
            // the key category is lower-cased, the known categories are upper case
            if (keyCategory != null && KEY_CATEGORIES_INDICATING_SUCCESS_FALSE.contains(keyCategory.toUpperCase())) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Generates a string of the comma separated values as "errorCode:validationName"
     * @return comma separated error codes
     */
    @DIDInternalElement
    public String getErrorCodes() {
        // Example: codes MISSING_VALUE with inputName assertion and EMAIL give
        // "missing_value:assertion,email".
        StringBuilder errors = new StringBuilder();
        if (hasError() && getError().hasErrors()) {
            List<GCError> errorsList = getError().getErrors();
            for (GCError currentError : errorsList) {
                errors.append(currentError.getCode());
                if (currentError.getInputName() != null) {
                    errors.append(":").append(currentError.getInputName());
                }
                // Relies on indexOf, so an entry equal to a later one by equals could add a comma;
                // GCError does not override equals, so identity is used.
                if (isCurrentErrorNotLastInCollection(currentError, errorsList)) {
                    errors.append(",");
                }
            }
        }

        // String is likely to be long so the call to toLowerCase() is made upon return of the buffer
        // instead of on each individual error.
        return errors.toString().toLowerCase();
    }

    /**
     * See if the current error is the last element in the collection
     *
     * @param currentError the current error
     * @param errors       list of errors
     * @return whether or not the current error is the last element in the list
     */
    protected boolean isCurrentErrorNotLastInCollection(GCError currentError, List<GCError> errors) {
        // An empty list gives -1 from both sides, but the caller never iterates then.
        return errors.indexOf(currentError) != errors.size() - 1;
    }

    @DIDInternalElement
    public class Error {
        @SerializedName("keyCategory")
        private String keyCategory;

        @SerializedName("conversationId")
        private String conversationId;

        @SerializedName("correlationId")
        private String correlationId;

        @SerializedName("errors")
        private ArrayList<GCError> errors;

        public String getKeyCategory() {
            // Always lower-cased on read, so callers compare case-insensitively or lower-case
            // their own values.
            return keyCategory == null ? null : keyCategory.toLowerCase();
        }

        public void setKeyCategory(String keyCategory) {
            this.keyCategory = keyCategory;
        }

        public String getConversationId() {
            return conversationId;
        }

        public void setConversationId(String conversationId) {
            this.conversationId = conversationId;
        }

        public String getCorrelationId() {
            return correlationId;
        }

        public void setCorrelationId(String correlationId) {
            this.correlationId = correlationId;
        }

        public ArrayList<GCError> getErrors() {
            return errors;
        }

        /**
         * An empty array counts the same as no array.
         */
        public boolean hasErrors() {
            return errors != null && !errors.isEmpty();
        }

        public boolean hasKeyCategory() {
            return keyCategory != null && keyCategory.length() > 0;
        }

        public void setErrors(ArrayList<GCError> errors) {
            this.errors = errors;
        }
    }

    @DIDInternalElement
    public class GCError {
        @SerializedName("category")
        private String category;

        @SerializedName("code")
        private String code;

        @SerializedName("inputName")
        private String inputName;

        @SerializedName("data")
        private String data;

        @SerializedName("timestamp")
        private String timestamp;

        @SerializedName("errorId")
        private String errorId;

        @SerializedName("developerMessage")
        private String developerMessage;

        @DIDInternalElement
        public String getCode() {
            return this.code;
        }

        @DIDInternalElement
        public boolean hasCode() {
            return (this.code != null) && (this.code.length() > 0);
        }

        @DIDInternalElement
        public void setCode(String code) {
            this.code = code;
        }

        @DIDInternalElement
        public String getCategory() {
            return this.category;
        }

        @DIDInternalElement
        public void setCategory(String category) {
            this.category = category;
        }

        @DIDInternalElement
        public String getInputName() {
            return this.inputName;
        }

        @DIDInternalElement
        public void setInputName(String inputName) {
            this.inputName = inputName;
        }

        @DIDInternalElement
        public String getData() { return data; }

        @DIDInternalElement
        public void setData(String data) { this.data = data; }

        @DIDInternalElement
        public String getTimestamp() {
            return timestamp;
        }

        @DIDInternalElement
        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        @DIDInternalElement
        public String getErrorId() {
            return errorId;
        }

        @DIDInternalElement
        public void setErrorId(String errorId) {
            this.errorId = errorId;
        }

        @DIDInternalElement
        public String getDeveloperMessage() {
            return developerMessage;
        }

        @DIDInternalElement
        public void setDeveloperMessage(String developerMessage) {
            this.developerMessage = developerMessage;
        }
    }

}
