/*
 * Stands in for the Readium SDK's entry point (org.readium.sdk.android, a native EPUB library that is
 * not available): opens an EPUB zip in plain Java and reports what is wrong with it to the installed
 * SdkErrorHandler.
 */
package org.readium.sdk.android;

import java.io.IOException;
import java.util.zip.ZipFile;

public class EPub3 {

    private static SdkErrorHandler sSdkErrorHandler;

    /**
     * A null handler stops the reports.
     */
    public static void setSdkErrorHandler(SdkErrorHandler sdkErrorHandler) {
        sSdkErrorHandler = sdkErrorHandler;
    }

    /**
     * Returns null when the file is no readable EPUB (no zip, no container.xml, no package file); the
     * reason goes to the handler as a severe error.
     */
    public static Container openBook(String path) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
            return new Container(zip);
        } catch (Exception e) {
            handleSdkError("Cannot open " + path + ": " + e.getMessage(), true);
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    static void handleSdkError(String message, boolean isSevereEpubError) {
        if (sSdkErrorHandler != null) {
            sSdkErrorHandler.handleSdkError(message, isSevereEpubError);
        }
    }
}
