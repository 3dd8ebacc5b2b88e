package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): avatars (notes/core.md 5.3 16; issue 4 adds the routes).
 */
public final class AvatarApi {
    private final BackendServer server;

    AvatarApi(BackendServer server) {
        this.server = server;
    }
}
