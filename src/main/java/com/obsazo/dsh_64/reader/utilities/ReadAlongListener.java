/*
 * Receives MediaOverlayPlayer's highlight ids and its page-finished events.
 */
package com.obsazo.dsh_64.reader.utilities;

public interface ReadAlongListener {

    void setHighlightedWord(String word);

    void finishedReadingFirstPage();

    void finishedReadingBothPages();

}
