/*
 * String keys shared for passing the container id, book name and open-page request data.
 */
package com.evtetec.labs.readium;

public class Constants {
    public static final String CONTAINER_ID = "container_id";
    public static final String BOOK_NAME = "bookname";

    public static final String OPEN_PAGE_REQUEST_DATA = "openPageRequestData";
}
