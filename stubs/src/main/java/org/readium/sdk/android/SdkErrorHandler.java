/*
 * Stands in for the Readium SDK's error callback (org.readium.sdk.android, a native EPUB library that
 * is not available): EPub3 reports the problems it finds in a book to the handler installed with
 * EPub3.setSdkErrorHandler.
 */
package org.readium.sdk.android;

public interface SdkErrorHandler {

    /**
     * Returns true when the error was handled.
     */
    boolean handleSdkError(String message, boolean isSevereEpubError);
}
