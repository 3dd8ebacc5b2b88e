package com.evtetec.labs.readium.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Which page the reader opens: the spine item named by its idref.
 */
public class OpenPageRequest {

    /**
     * Read and written as {"idref": "..."} by fromJson and toJson.
     */
    @SerializedName("idref")
    private String idref;

    public OpenPageRequest(String idref) {
        this.idref = idref;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref);
    }

    /**
     * Fixed-layout books name their pages after their number: page 5 of a book whose spine idrefs
     * start with "pg" is the spine item "pg5". Page numbers start at 1.
     */
    public static String convertPageNumberToIdRef(int pageNumber, String prefix) {
        return prefix + pageNumber;
    }

    public String getIdref() {
        return idref;
    }

    public static OpenPageRequest fromJson(String jsonInString) {
        // Gson gives null, not a request, for a null or empty string.
        return new Gson().fromJson(jsonInString, OpenPageRequest.class);
    }

    public String toJson() {
        // Gson leaves null fields out by default, so a null idref gives {}.
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "OpenPageRequest: " + toJson();
    }
}
