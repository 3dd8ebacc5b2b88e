package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): books, franchises, carousels, the library, purchase and read, book profiles and events (notes/core.md 5.3 19-28; issue 4 adds the routes).
 */
public final class BookApi {
    private final BackendServer server;

    BookApi(BackendServer server) {
        this.server = server;
    }
}
