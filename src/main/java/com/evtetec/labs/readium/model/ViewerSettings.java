package com.evtetec.labs.readium.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * How the reader shows the text: the font size in percent of the book's own size.
 */
public class ViewerSettings {

    /**
     * The book's own size; the font settings popup steps from it by 10.
     */
    public static final int DEFAULT_FONT_SIZE = 100;

    /**
     * Sent as {"fontSize": 100} for the book's own size; 120 is 20% larger.
     */
    @SerializedName("fontSize")
    private int fontSize;

    /**
     * Starts at the book's own size.
     */
    public ViewerSettings() {
        this(DEFAULT_FONT_SIZE);
    }

    public ViewerSettings(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "ViewerSettings: " + toJson();
    }
}
