package com.evtetec;

import java.util.ArrayList;

/**
 * RestServiceAvatar in Java: get fetches the server's avatars for its listener (a failure is
 * only logged).
 */
final class RestServiceAvatarImpl extends RestServiceAvatar {
    final RestServiceAvatarListener mListener;

    RestServiceAvatarImpl(RestServiceAvatarListener listener) {
        mListener = listener;
    }

    @Override
    public void get() {
        // The fetch runs on a worker, so get returns at once.
        Core.work(() -> {
            try {
                ArrayList<Avatar> avatars = Json.list(Http.getArray("avatars"), Json::avatar);
                // The listener is called later through the run loop, never on the worker; with no
                // listener the fetched list is dropped.
                if (mListener != null) RunLoop.post(() -> mListener.update(avatars));
            } catch (Http.Failure f) {
                Core.log("avatars not fetched: " + f.getMessage(), null);
            }
        });
    }
}
