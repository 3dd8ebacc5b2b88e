package com.obsazo.dsh_64.reader.utilities;

/**
 * Dispatches calls when pages have finished loading and when the displayed pages have been
 * updated.
 */
public interface PageLoadedListener {

    /**
     * Alerts the implementer that new pages to display have finished loading.
     */
    void pageFinishedPreloading();

    /**
     * Alerts the implementer that the pages showing on screen have been changed.
     */
    void ebookPageDisplayUpdated();

}
