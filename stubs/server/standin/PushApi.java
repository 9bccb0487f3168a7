// Part of the stand-in server (see StandInServer), which replaces the app's servers here.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The push server: POST /push/register with the form field "token" keeps the token (200 {}; a
 * post without one gets 400). GET /push/tokens answers the tokens kept, as a JSON array.
 */
class PushApi {
    private static final List<String> tokens = new ArrayList<>();

    static void register(HttpServer server) {
        server.createContext("/push/register", exchange -> {
            Map<String, String> form = StandInServer.parseForm(StandInServer.readBody(exchange));
            String token = form.get("token");
            if (!"POST".equals(exchange.getRequestMethod()) || token == null || token.isEmpty()) {
                StandInServer.send(exchange, 400, "{\"error\":\"token required\"}");
                return;
            }
            synchronized (tokens) {
                tokens.add(token);
            }
            StandInServer.send(exchange, 200, "{}");
        });
        server.createContext("/push/tokens", exchange -> {
            StringBuilder json = new StringBuilder("[");
            synchronized (tokens) {
                for (String token : tokens) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(token).append('"');
                }
            }
            StandInServer.send(exchange, 200, json.append(']').toString());
        });
    }
}
