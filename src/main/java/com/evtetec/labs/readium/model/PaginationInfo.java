/*
 * Holds the reader's pagination state and converts it to and from JSON with Gson. The stored state
 * covers reading direction, layout type, spine item count, open pages, which navigation moves are
 * possible, page count and progression. The serialized names are the JSON keys, so fields parsed
 * from a reader's pagination payload map one to one. Each instance is a plain mutable holder with
 * no checks between its values.
 */
package com.evtetec.labs.readium.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PaginationInfo {

    private static final String TAG = "PaginationInfo";

    @SerializedName("isRightToLeft")
    private boolean isRightToLeft;

    @SerializedName("isFixedLayout")
    private boolean isFixedLayout;

    @SerializedName("spineItemCount")
    private int spineItemCount;

    /**
     * Starts as an empty list, so a default-constructed or parsed object lacking the key never
     * returns null; an explicit null in the JSON still sets it to null.
     */
    @SerializedName("openPages")
    private List<Page> openPages = new ArrayList<>();

    /**
     * Navigation flags absent from the JSON stay false, so that move reads as unavailable.
     */
    @SerializedName("canGoLeft")
    private boolean canGoLeft;

    @SerializedName("canGoRight")
    private boolean canGoRight;

    @SerializedName("canGoPrev")
    private boolean canGoPrev;

    @SerializedName("canGoNext")
    private boolean canGoNext;

    @SerializedName("pageCount")
    private int pageCount;

    @SerializedName("progression")
    private int progression;

    public boolean isRightToLeft() {
        return isRightToLeft;
    }

    public void setIsRightToLeft(boolean isRightToLeft) {
        this.isRightToLeft = isRightToLeft;
    }

    public boolean isFixedLayout() {
        return isFixedLayout;
    }

    public void setIsFixedLayout(boolean isFixedLayout) {
        this.isFixedLayout = isFixedLayout;
    }

    public int getSpineItemCount() {
        return spineItemCount;
    }

    public void setSpineItemCount(int spineItemCount) {
        this.spineItemCount = spineItemCount;
    }

    /**
     * Gson uses this no-argument constructor when parsing, which is why the openPages initializer
     * applies to parsed objects.
     */
    public PaginationInfo() {

    }

    /**
     * openPages is not a parameter here and always starts empty; fill it through setOpenPages or
     * by adding to getOpenPages.
     */
    public PaginationInfo(boolean isRightToLeft, boolean isFixedLayout, int spineItemCount, boolean canGoLeft, boolean canGoRight, boolean canGoPrev, boolean canGoNext, int pageCount, int progression) {
        this.isRightToLeft = isRightToLeft;
        this.isFixedLayout = isFixedLayout;
        this.spineItemCount = spineItemCount;
        this.openPages = new ArrayList<>();
        this.canGoLeft = canGoLeft;
        this.canGoRight = canGoRight;
        this.canGoPrev = canGoPrev;
        this.canGoNext = canGoNext;
        this.pageCount = pageCount;
        this.progression = progression;
    }

    public List<Page> getOpenPages() {
        return openPages;
    }

    /**
     * Stores the given reference as is, so later changes to that list show through this object,
     * and null is accepted.
     */
    public void setOpenPages(List<Page> openPages) {
        this.openPages = openPages;
    }

    public boolean isCanGoLeft() {
        return canGoLeft;
    }

    public void setCanGoLeft(boolean canGoLeft) {
        this.canGoLeft = canGoLeft;
    }

    public boolean isCanGoRight() {
        return canGoRight;
    }

    public void setCanGoRight(boolean canGoRight) {
        this.canGoRight = canGoRight;
    }

    public boolean isCanGoPrev() {
        return canGoPrev;
    }

    public void setCanGoPrev(boolean canGoPrev) {
        this.canGoPrev = canGoPrev;
    }

    public boolean isCanGoNext() {
        return canGoNext;
    }

    public void setCanGoNext(boolean canGoNext) {
        this.canGoNext = canGoNext;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getProgression() {
        return progression;
    }

    public void setProgression(int progression) {
        this.progression = progression;
    }

    public static PaginationInfo fromJson(String jsonInString) {
        return new Gson().fromJson(jsonInString, PaginationInfo.class);
    }

    public String toJson() {
        // Uses the Java field values with the serialized names as keys, so fromJson of this output
        // rebuilds an equal state.
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "PaginationInfo: " + toJson();
    }
}
