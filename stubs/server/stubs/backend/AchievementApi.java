package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): achievements and statistics (notes/core.md 5.3 29-31; issue 4 adds the routes).
 */
public final class AchievementApi {
    private final BackendServer server;

    AchievementApi(BackendServer server) {
        this.server = server;
    }

    /** The book-completion event of a profile (BookApi calls it); the achievements work fills it. */
    public static void bookCompleted(BackendServer server, String userId, String profileId, String bookId) {
    }
}
