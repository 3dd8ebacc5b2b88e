/*
 * serve picks a page by the path after /web/ and always answers HTML wrapped by page(): 404 for an
 * unknown page, and 500 with the escaped exception text when a JSONException escapes. A redeem
 * POST reads its urlencoded body through form(). The code is trimmed and upper-cased before it is
 * matched against the codes array and the redeemedCodes map. The checks run in this order: reader,
 * code, expiry (a code is expired from its expires date on), prior use. The first one that fails
 * shows the form again with its message. Values put into the markup go through esc, and values put
 * into link queries go through enc.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the backend stand-in (see BackendServer): the web portal the app's WebViewFragment shows, under /web/
 * (version.json's webviewPath names it on the portal host, readerportal.example, which src/test/hosts resolves here).
 * Plain HTML pages without scripts; their links carry the app's dsh:// commands (refreshUser, syncBooks, readBook).
 * <ul>
 * <li>redeem: a form (userId, profileId, code); its POST checks the code against codes.json [{code, tokens, bookId,
 * expires}]: unknown, expired or already used codes give an error on the form again; a good one gives its tokens to
 * the profile's credits and its book to the user's library.</li>
 * <li>my-codes: the codes the user redeemed. help-and-guest-services.html: help, with a mail link and an outside link.</li>
 * </ul>
 * State: "redeemedCodes" (code to {userId, profileId, date}), each code is redeemed once.
 */
final class WebPages {
    private final BackendServer server;

    WebPages(BackendServer server) {
        this.server = server;
    }

    void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange, new HashMap<>());
        String html;
        int status = 200;
        try {
            switch (exchange.getRequestURI().getPath().substring("/web/".length())) {
                case "redeem":
                    html = "POST".equals(call.method()) ? redeem(form(exchange)) : redeemForm(call.query("userId"), call.query("profileId"), "");
                    break;
                case "my-codes":
                    html = myCodes(call.query("userId"), call.query("profileId"));
                    break;
                case "help-and-guest-services.html":
                    html = page("Help", "<p>Questions about your books or tokens? <a href=\"mailto:help@readerportal.example\">Write to us</a>.</p>"
                            + "<p>Books missing? <a href=\"dsh://syncBooks\">Restore my books</a>.</p>"
                            + "<p><a href=\"https://www.example.org/privacy\">Privacy policy</a></p>");
                    break;
                default:
                    status = 404;
                    html = page("Not found", "<p>No such page.</p>");
            }
        } catch (JSONException e) {
            status = 500;
            html = page("Error", "<p>" + esc(e.toString()) + "</p>");
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String redeemForm(String userId, String profileId, String message) {
        return page("Redeem a code", message + "<form method=\"post\" action=\"redeem\">"
                + "<input type=\"hidden\" name=\"userId\" value=\"" + esc(userId) + "\"><input type=\"hidden\" name=\"profileId\" value=\"" + esc(profileId) + "\">"
                + "<input type=\"text\" name=\"code\"><button type=\"submit\">Redeem</button></form>"
                + "<p><a href=\"my-codes?userId=" + enc(userId) + "&profileId=" + enc(profileId) + "\">My codes</a></p>");
    }

    private String redeem(Map<String, String> form) throws JSONException {
        String userId = form.getOrDefault("userId", "");
        String profileId = form.getOrDefault("profileId", "");
        String code = form.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
        JSONObject profile = null;
        JSONArray profiles = server.object("profiles").optJSONArray(userId);
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            if (profileId.equals(profiles.getJSONObject(i).optString("profileId"))) profile = profiles.getJSONObject(i);
        }
        JSONObject entry = null;
        JSONArray codes = server.array("codes");
        for (int i = 0; i < codes.length(); i++) if (code.equals(codes.getJSONObject(i).optString("code"))) entry = codes.getJSONObject(i);
        String error = null;
        if (profile == null) error = "This reader is not known.";
        else if (entry == null) error = "This code is not valid.";
        else if (!entry.optString("expires").isEmpty() && !LocalDate.now().isBefore(LocalDate.parse(entry.optString("expires")))) error = "This code has expired.";
        else if (server.object("redeemedCodes").has(code)) error = "This code has already been used.";
        if (error != null) return redeemForm(userId, profileId, "<p class=\"error\">" + esc(error) + "</p>");

        server.object("redeemedCodes").put(code, new JSONObject().put("userId", userId).put("profileId", profileId).put("date", LocalDate.now().toString()));
        StringBuilder body = new StringBuilder();
        int tokens = entry.optInt("tokens");
        if (tokens > 0) {
            profile.put("credits", profile.optInt("credits") + tokens);
            body.append("<p>").append(tokens).append(" tokens added.</p><p><a href=\"dsh://refreshUser\">Continue</a></p>");
        }
        String bookId = entry.optString("bookId");
        if (!bookId.isEmpty()) {
            JSONObject library = server.object("library");
            if (!library.has(userId)) library.put(userId, new JSONArray());
            library.getJSONArray(userId).put(new JSONObject().put("bookId", bookId).put("purchased", true).put("addedDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
            body.append("<p>A book was added to your library.</p><p><a href=\"dsh://syncBooks\">Get it</a> <a href=\"dsh://readBook?bookId=")
                    .append(enc(bookId)).append("\">Read it now</a></p>");
        }
        return page("Code redeemed", body.toString());
    }

    private String myCodes(String userId, String profileId) throws JSONException {
        StringBuilder list = new StringBuilder("<ul>");
        JSONObject redeemed = server.object("redeemedCodes");
        for (String code : redeemed.keySet()) {
            if (userId.equals(redeemed.getJSONObject(code).optString("userId"))) {
                list.append("<li>").append(esc(code)).append(" (").append(redeemed.getJSONObject(code).optString("date")).append(")</li>");
            }
        }
        return page("My codes", list + "</ul><p><a href=\"redeem?userId=" + enc(userId) + "&profileId=" + enc(profileId) + "\">Redeem a code</a></p>");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
