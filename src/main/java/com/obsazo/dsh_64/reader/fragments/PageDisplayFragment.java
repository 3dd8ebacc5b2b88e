package com.obsazo.dsh_64.reader.fragments;

/**
 * Interface for Fragments holding EbookPageView-objects in an e-book-reader-context.
 */
public interface PageDisplayFragment {

    /**
     * Loads a specific page index (spine item index) into this fragment's EbookPageView objects.
     * @param index spine item index.
     */
    void displayPageIndex(int index);

    /**
     * Highlights the specified word in this fragment's left or right EbookPageView.
     *
     * @param index Word ID.
     * @param isLeftPage true, if the page to highlight a word on is the page that is currently displayed in this fragment on the left side (right side if false).
     */
    void highlightWord(String index, boolean isLeftPage);

}
