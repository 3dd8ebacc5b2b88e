/*
 * Holds a manifest item's href and the id of its media overlay, as read by EbookParser.
 */
package com.obsazo.dsh_64.reader.model;

public class EbookItem {
    private String href;
    private String overlay;

    public EbookItem(String href, String overlay) {
        this.href = href;
        this.overlay = overlay;
    }

    public String getHref() {
        return href;
    }

    public String getMediaOverlayId() {
        return overlay;
    }

}
