package standin;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The push server: POST /push/register with the form field "token" keeps the token (200 {});
 * a post without one gets 400.
 */
public class PushApi {
    /** The tokens registered, in the order first received. */
    public static final Set<String> tokens = Collections.synchronizedSet(new LinkedHashSet<String>());

    static void register(HttpServer server) {
        server.createContext("/push/register", exchange -> {
            Map<String, String> form = StandInServer.parseForm(StandInServer.readBody(exchange));
            String token = form.get("token");
            if (!"POST".equals(exchange.getRequestMethod()) || token == null || token.isEmpty()) {
                StandInServer.send(exchange, 400, "{\"error\":\"token required\"}");
                return;
            }
            tokens.add(token);
            StandInServer.send(exchange, 200, "{}");
        });
    }
}
