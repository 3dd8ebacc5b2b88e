package com.obsazo.dsh_64.reader.utilities;

/**
 * Notifies listener of page curl animation updates.
 */
public interface PageCurlListener {

    /**
     * Alerts the listener that the curl view is getting ready to begin drawing.
     */
    void curlViewDrawing();

    /**
     * Alerts the listener that the user is attempting to curl the page.
     */
    void curlBegan();

    /**
     * Tell the listener that we are hovering over a page that will be curled towards.
     * @param index the index of the page that the user is curling towards
     */
    void curlingTowardsIndex(int index);

    /**
     * Alerts the listener that the next page has been curled or released to unfold again.
     * @param index the index of the page that will now be displayed
     */
    void curlEndedAtIndex(int index);

    /**
     * Alerts the listener that a 'jump' to a new page has been requested.
     * @param pageNumber the number of the page that was jumped to
     */
    void jumpToPage(int pageNumber);
}
