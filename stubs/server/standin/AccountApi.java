// Part of the stand-in server (see StandInServer), which replaces the app's servers here.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The siddur account server (ServerSync): form POSTs under /account/, each answered in the
 * {"error": "...", "data": ...} envelope. Users are kept with their passwords; log in, Facebook
 * log in and register issue a token; the reminder calls need a valid token ("Invalid token"
 * otherwise) and act on that user's reminders, answered with the keys ZmanimAlertLocation reads.
 */
class AccountApi {
    private static final String[] PUSH_FIELDS = {"zmanim_id", "location_name", "time_zone", "days"};
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, List<JsonObject>> reminders = new HashMap<>();
    private static int nextReminderId = 1;

    static void register(HttpServer server) {
        server.createContext("/account/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/account/".length());
            Map<String, String> form = StandInServer.parseForm(StandInServer.readBody(exchange));
            JsonElement data;
            try {
                synchronized (AccountApi.class) {
                    data = answer(path, form);
                }
            } catch (ApiError e) {
                reply(exchange, e.getMessage(), JsonNull.INSTANCE);
                return;
            }
            if (data == null) {
                reply(exchange, "Unknown call " + path, JsonNull.INSTANCE);
            } else {
                reply(exchange, "", data);
            }
        });
    }

    private static JsonElement answer(String path, Map<String, String> form) throws ApiError {
        String email = form.get("email");
        String password = form.get("password");
        switch (path) {
            case "login":
                if (email == null || password == null || !password.equals(passwords.get(email))) {
                    throw new ApiError("Invalid email or password");
                }
                return token(email);
            case "login_facebook":
                String accessToken = form.get("access_token");
                if (accessToken == null || accessToken.isEmpty()) {
                    throw new ApiError("Facebook login failed");
                }
                // One account per Facebook user, named by the token the Facebook session gave.
                return token("facebook:" + accessToken);
            case "register":
                if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                    throw new ApiError("Email and password are required");
                }
                if (passwords.containsKey(email)) {
                    throw new ApiError("An account already exists for " + email);
                }
                passwords.put(email, password);
                return token(email);
            case "forgot_password":
                if (email == null || !passwords.containsKey(email)) {
                    throw new ApiError("No account found for " + email);
                }
                JsonObject sent = new JsonObject();
                sent.addProperty("msg", "Instructions to reset your password were sent to " + email);
                return sent;
        }
        if (!path.startsWith("zmanim_push/")) {
            return null;
        }
        String user = tokens.get(form.get("token"));
        if (user == null) {
            throw new ApiError("Invalid token");
        }
        List<JsonObject> list = reminders.computeIfAbsent(user, k -> new ArrayList<>());
        switch (path.substring("zmanim_push/".length())) {
            case "list":
                JsonArray array = new JsonArray();
                list.forEach(array::add);
                return array;
            case "create":
                JsonObject reminder = new JsonObject();
                reminder.addProperty("id", Integer.toString(nextReminderId++));
                fill(reminder, form);
                list.add(reminder);
                JsonObject created = new JsonObject();
                created.addProperty("id", reminder.get("id").getAsString());
                return created;
            case "update":
                fill(find(list, form.get("id")), form);
                return new JsonObject();
            case "delete":
                list.remove(find(list, form.get("id")));
                return new JsonObject();
        }
        return null;
    }

    private static JsonObject token(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return data;
    }

    private static JsonObject find(List<JsonObject> list, String id) throws ApiError {
        for (JsonObject reminder : list) {
            if (reminder.get("id").getAsString().equals(id)) {
                return reminder;
            }
        }
        throw new ApiError("Reminder not found");
    }

    /** The fields sent, under the keys the app reads back. */
    private static void fill(JsonObject reminder, Map<String, String> form) throws ApiError {
        if (form.get("zmanim_id") == null || form.get("lat") == null || form.get("long") == null) {
            throw new ApiError("A zman and a location are required");
        }
        for (String field : PUSH_FIELDS) {
            reminder.addProperty(field, form.get(field));
        }
        String locationId = form.get("location_id");
        reminder.addProperty("location_id", locationId != null && locationId.matches("\\d+") ? Integer.valueOf(locationId) : null);
        reminder.addProperty("lat", Double.valueOf(form.get("lat")));
        reminder.addProperty("long", Double.valueOf(form.get("long")));
        reminder.addProperty("altitude", form.get("altitude") != null ? Double.valueOf(form.get("altitude")) : 0);
        reminder.addProperty("englishName", form.get("english_name"));
        reminder.addProperty("hebrewName", form.get("hebrew_name"));
        reminder.addProperty("time_offset", form.get("time_offset") != null ? Integer.valueOf(form.get("time_offset")) : 0);
    }

    private static void reply(HttpExchange exchange, String error, JsonElement data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("error", error);
        envelope.add("data", data);
        StandInServer.send(exchange, 200, envelope.toString());
    }

    private static class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }
}
