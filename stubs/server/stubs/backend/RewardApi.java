package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): reward bundles (notes/core.md 5.3 36; issue 3 adds the routes).
 */
public final class RewardApi {
    private final BackendServer server;

    RewardApi(BackendServer server) {
        this.server = server;
    }
}
