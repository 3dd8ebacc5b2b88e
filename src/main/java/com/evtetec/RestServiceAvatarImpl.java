package com.evtetec;

/**
 * RestServiceAvatar in Java (notes/core.md 3.13); issue 4 fills get.
 */
final class RestServiceAvatarImpl extends RestServiceAvatar {
    final RestServiceAvatarListener mListener;

    RestServiceAvatarImpl(RestServiceAvatarListener listener) {
        mListener = listener;
    }

    @Override
    public void get() {
    }
}
