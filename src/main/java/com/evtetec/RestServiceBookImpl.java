package com.evtetec;

/**
 * RestServiceBook in Java (notes/core.md 3.13); issue 4 fills get.
 */
final class RestServiceBookImpl extends RestServiceBook {
    final BookListener mListener;

    RestServiceBookImpl(BookListener listener) {
        mListener = listener;
    }

    @Override
    public void get(String bookId) {
    }
}
