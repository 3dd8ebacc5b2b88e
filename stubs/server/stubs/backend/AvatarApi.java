package stubs.backend;

/**
 * Part of the backend stand-in (see BackendServer): the avatars a profile can pick.
 * Data: avatars.json [Avatar] (colours as 6 hex digits without '#'); their art is under cdn/avatars/{id}/assets/.
 */
public final class AvatarApi {
    private final BackendServer server;

    AvatarApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "avatars", call -> server.array("avatars"));
    }
}
