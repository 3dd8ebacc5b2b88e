/*
 * Bundles a Readium package, viewer settings and an open-page request into one JSON object under
 * the keys package, settings and openPageRequest. fromJson reads with a plain Gson instance.
 * toJson registers PackageSerializer, so the package is written from its own toJSON output rather
 * than from its fields.
 */
package com.evtetec.labs.readium.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class OpenBookData {
    private static final String TAG = "OpenBookData";

    @SerializedName("package")
    private org.readium.sdk.android.Package pckg;

    @SerializedName("settings")
    private ViewerSettings viewerSettings;

    @SerializedName("openPageRequest")
    private OpenPageRequest openPageRequestData;

    public org.readium.sdk.android.Package getPckg() {
        return pckg;
    }

    public void setPckg(org.readium.sdk.android.Package pckg) {
        this.pckg = pckg;
    }

    public ViewerSettings getViewerSettings() {
        return viewerSettings;
    }

    public void setViewerSettings(ViewerSettings viewerSettings) {
        this.viewerSettings = viewerSettings;
    }

    public OpenPageRequest getOpenPageRequestData() {
        return openPageRequestData;
    }

    public void setOpenPageRequestData(OpenPageRequest openPageRequestData) {
        this.openPageRequestData = openPageRequestData;
    }

    public static OpenBookData fromJson(String jsonInString) {
        return new Gson().fromJson(jsonInString, OpenBookData.class);
    }

    public String toJson() {
        GsonBuilder builder = new GsonBuilder();

        // Without this adapter Gson would reflect over the package's fields; pretty printing makes
        // the output multi-line.
        builder.registerTypeAdapter(org.readium.sdk.android.Package.class, new PackageSerializer()).setPrettyPrinting();

        Gson gson = builder.create();
        final String json = gson.toJson(this);

        return json;
    }

    @Override
    public String toString() {
        // The text is the pretty-printed JSON, so log output spans several lines.
        return "OpenBookData: " + toJson();
    }
}
