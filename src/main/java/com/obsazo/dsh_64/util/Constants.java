package com.obsazo.dsh_64.util;

/**
 * 
 * Constants.java
 * this class represents the global constants used in the application
 */
public class Constants {

	/***********************************************************************
	 ************************* GLOBAL VARIABLES ****************************
	 ***********************************************************************/	
	public static final String INTENT_EXTRA_BOOK                = "book";
    /**
     * These are Intent extra keys. The sending and reading sides must use the same constants,
     * because a changed string is not found under the old key.
     */
    public static final String INTENT_EXTRA_BOOK_ISSAMPLE       = "isSample";
    public static final String INTENT_EXTRA_BOOK_PATH           = "bookPath";
    public static final String INTENT_EXTRA_BOOK_THUMBS         = "bookThumbs";

}
