package com.evtetec.id.android.activities;

/**
 * Native to web direction of the lightbox bridge: runs JavaScript in the lightbox page.
 */
interface DIDWebCommunication {
    /**
     * The bridge always passes one or more complete statements, each ending in a semicolon.
     */
    void loadJS(String js);
}
