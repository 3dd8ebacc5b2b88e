package com.evtetec.labs.readium.model;

import com.google.gson.annotations.SerializedName;

/**
 * A page the reader shows, as reported in the pagination's list of open pages.
 */
public class Page {

    @SerializedName("idref")
    private String idref;

    /**
     * Gson fills the instance from the pagination JSON through this no-argument constructor.
     */
    public Page() {

    }

    public String getIdref() {
        return idref;
    }
}
