package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): users, their profiles, credits, IDFV, sign-in synchronize and merge, ranks (notes/core.md 5.3 4-15; issue 3 adds the routes).
 */
public final class UserApi {
    private final BackendServer server;

    UserApi(BackendServer server) {
        this.server = server;
    }
}
