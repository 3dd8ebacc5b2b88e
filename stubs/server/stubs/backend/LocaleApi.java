package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): locales and their strings (notes/core.md 5.3 17-18; issue 3 adds the routes).
 */
public final class LocaleApi {
    private final BackendServer server;

    LocaleApi(BackendServer server) {
        this.server = server;
    }
}
