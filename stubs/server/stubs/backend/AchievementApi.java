package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/**
 * Part of the backend stand-in (see BackendServer): a profile's achievements and statistics.
 * Data: achievements.json [Achievement without progress]: each step names a statistic (nbrBookRead, nbrDayBookRead,
 * nbrPageTurned) and its goal. State, seeded from the files of the same names for the stored profiles: "statistics"
 * (profileId to {books: distinct ids completed, days: distinct UTC days with a completion, pages: pages of every
 * completion}), "achievementProgress" (profileId to {achievementId: {completionDate, seen, steps: {stepId: completionDate}}}).
 * {@link #bookCompleted} is the hook of the book-completion event: it counts the book and unlocks what it reaches.
 */
public final class AchievementApi {
    private final BackendServer server;

    AchievementApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "users/{userId}/profiles/{profileId}/achievements", call -> achievements(server, profile(call)));
        server.router.add("POST", "users/{userId}/profiles/{profileId}/achievements/{achievementId}/seen", this::seen);
        server.router.add("GET", "users/{userId}/profiles/{profileId}/statistics", this::statistics);
    }

    /**
     * A profile finished a book: counts it in the profile's statistics (pages from the catalogue's pageCount) and
     * completes every step, then every achievement, whose goal the statistics now reach. Runs inside a REST call.
     */
    public static void bookCompleted(BackendServer server, String userId, String profileId, String bookId) {
        try {
            count(server, profileId, bookId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void count(BackendServer server, String profileId, String bookId) throws JSONException {
        JSONObject stats = stats(server, profileId);
        if (!contains(stats.getJSONArray("books"), bookId)) stats.getJSONArray("books").put(bookId);
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (!contains(stats.getJSONArray("days"), today)) stats.getJSONArray("days").put(today);
        JSONArray books = server.array("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            if (book != null && bookId.equals(book.optString("id"))) stats.put("pages", stats.optInt("pages") + book.optInt("pageCount"));
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        JSONArray definitions = server.array("achievements");
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.getJSONObject(i);
            JSONObject progress = progress(server, profileId, definition.getString("achievementId"));
            JSONObject done = progress.getJSONObject("steps");
            JSONArray steps = definition.getJSONArray("userProfileAchievementSteps");
            for (int s = 0; s < steps.length(); s++) {
                JSONObject step = steps.getJSONObject(s);
                if (value(stats, step.optString("statisticVariableName")) >= step.optInt("goal") && !done.has(step.getString("achievementStepId"))) {
                    done.put(step.getString("achievementStepId"), now);
                }
            }
            if (done.length() == steps.length() && !progress.has("completionDate")) progress.put("completionDate", now).put("seen", false);
        }
    }

    /** Every achievement with this profile's progress. */
    private static JSONArray achievements(BackendServer server, String profileId) throws JSONException {
        JSONObject stats = stats(server, profileId);
        JSONArray definitions = server.array("achievements");
        JSONArray result = new JSONArray();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject achievement = new JSONObject(definitions.getJSONObject(i).toString());
            JSONObject progress = progress(server, profileId, achievement.getString("achievementId"));
            achievement.put("completed", progress.has("completionDate")).put("completionDate", progress.optString("completionDate"))
                    .put("seen", progress.optBoolean("seen"));
            JSONArray steps = achievement.getJSONArray("userProfileAchievementSteps");
            for (int s = 0; s < steps.length(); s++) {
                JSONObject step = steps.getJSONObject(s);
                String date = progress.getJSONObject("steps").optString(step.getString("achievementStepId"));
                step.put("currentGoalValue", Math.min(value(stats, step.optString("statisticVariableName")), step.optInt("goal")))
                        .put("completed", !date.isEmpty()).put("completionDate", date);
            }
            result.put(achievement);
        }
        return result;
    }

    private Object seen(Call call) throws Exception {
        String profileId = profile(call);
        String id = call.param("achievementId");
        JSONArray definitions = server.array("achievements");
        for (int i = 0; i < definitions.length(); i++) {
            if (id.equals(definitions.getJSONObject(i).optString("achievementId"))) {
                progress(server, profileId, id).put("seen", true);
                return new JSONObject();
            }
        }
        throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "UNKNOWN_ACHIEVEMENT");
    }

    private Object statistics(Call call) throws Exception {
        String profileId = profile(call);
        JSONObject stats = stats(server, profileId);
        return new JSONObject().put("profileId", profileId).put("nbrBookRead", value(stats, "nbrBookRead"))
                .put("nbrDayBookRead", value(stats, "nbrDayBookRead")).put("nbrPageTurned", value(stats, "nbrPageTurned"));
    }

    /** The profile id of the path, when it is one of the user's profiles. */
    private String profile(Call call) throws ApiError, JSONException {
        String profileId = call.param("profileId");
        JSONArray profiles = server.object("profiles").optJSONArray(call.param("userId"));
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            if (profileId.equals(profiles.getJSONObject(i).optString("profileId"))) return profileId;
        }
        throw ApiError.app(409, "INTERNALAPPLICATIONERROR", "UNKNOWN_PROFILE");
    }

    private static JSONObject stats(BackendServer server, String profileId) throws JSONException {
        JSONObject all = server.object("statistics");
        if (!all.has(profileId)) all.put(profileId, new JSONObject().put("books", new JSONArray()).put("days", new JSONArray()).put("pages", 0));
        return all.getJSONObject(profileId);
    }

    private static JSONObject progress(BackendServer server, String profileId, String achievementId) throws JSONException {
        JSONObject all = server.object("achievementProgress");
        if (!all.has(profileId)) all.put(profileId, new JSONObject());
        JSONObject profile = all.getJSONObject(profileId);
        if (!profile.has(achievementId)) profile.put(achievementId, new JSONObject().put("steps", new JSONObject()));
        return profile.getJSONObject(achievementId);
    }

    private static int value(JSONObject stats, String variable) throws JSONException {
        switch (variable) {
            case "nbrBookRead": return stats.getJSONArray("books").length();
            case "nbrDayBookRead": return stats.getJSONArray("days").length();
            case "nbrPageTurned": return stats.optInt("pages");
            default: return 0;
        }
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }
}
