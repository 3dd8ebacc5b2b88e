package stubs.backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see BackendServer): an error answer,
 * {"error":{"type":..,"code":..,"description":..}} with its HTTP status. A business refusal is
 * {@code ApiError.app(409, "INTERNALAPPLICATIONERROR", "NOT_ENOUGH_CREDITS")}; never a bare 404 on a user-visible path.
 */
public final class ApiError extends Exception {
    final int status;
    final String type;
    final String code;
    final String description;

    ApiError(int status, String type, String code, String description) {
        super(status + " " + type + " " + code + " " + description);
        this.status = status;
        this.type = type;
        this.code = code;
        this.description = description;
    }

    /** A business error: type APPLICATION, code an ErrorCode name of the core. */
    public static ApiError app(int status, String code, String description) {
        return new ApiError(status, "APPLICATION", code, description);
    }

    /** A transport-level error: type HTTP. */
    public static ApiError http(int status, String code, String description) {
        return new ApiError(status, "HTTP", code, description);
    }

    JSONObject toJson() {
        try {
            return new JSONObject().put("error", new JSONObject().put("type", type).put("code", code).put("description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
