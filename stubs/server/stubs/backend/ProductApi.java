package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): product bundles, promo apps, receipt validation (notes/core.md 5.3 33-35; issue 4 adds the routes).
 */
public final class ProductApi {
    private final BackendServer server;

    ProductApi(BackendServer server) {
        this.server = server;
    }
}
