package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): the banners. Which banner shows where and
 * what a tap does is the app's game configuration; the server only lists them.
 * Data: banners.json [Banner]; thumbnailUrl is a CDN path (cdn/banners/{id}/assets/).
 */
public final class BannerApi {
    private final BackendServer server;

    BannerApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "banners", call -> server.array("banners"));
    }
}
