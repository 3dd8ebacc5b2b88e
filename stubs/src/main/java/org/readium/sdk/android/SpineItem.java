/*
 * Stands in for the Readium SDK's spine item (org.readium.sdk.android, a native EPUB library that is
 * not available): one itemref of the package's spine with what its manifest item says about it.
 */
package org.readium.sdk.android;

import org.json.JSONException;
import org.json.JSONObject;

public class SpineItem {

    private final String mIdRef;

    /**
     * Relative to the package file's folder, as the manifest gives it.
     */
    private final String mHref;
    private final String mMediaType;

    /**
     * "pre-paginated" or "reflowable" when the itemref sets it, "" when the package's layout applies.
     */
    private final String mRenditionLayout;

    /**
     * Id of the SMIL manifest item that reads this item aloud, "" when there is none.
     */
    private final String mMediaOverlayId;

    SpineItem(String idRef, String href, String mediaType, String renditionLayout, String mediaOverlayId) {
        mIdRef = idRef;
        mHref = href;
        mMediaType = mediaType;
        mRenditionLayout = renditionLayout;
        mMediaOverlayId = mediaOverlayId;
    }

    public String getIdRef() {
        return mIdRef;
    }

    public boolean isFixedLayout(Package pckg) {
        String layout = mRenditionLayout.isEmpty() ? pckg.getRenditionLayout() : mRenditionLayout;
        return "pre-paginated".equals(layout);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("idref", mIdRef);
        json.put("href", mHref);
        json.put("media_type", mMediaType);
        json.put("rendition_layout", mRenditionLayout);
        json.put("media_overlay_id", mMediaOverlayId);
        return json;
    }
}
