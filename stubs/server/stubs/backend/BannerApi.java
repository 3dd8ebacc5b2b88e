package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): banners (notes/core.md 5.3 32; issue 4 adds the routes).
 */
public final class BannerApi {
    private final BackendServer server;

    BannerApi(BackendServer server) {
        this.server = server;
    }
}
