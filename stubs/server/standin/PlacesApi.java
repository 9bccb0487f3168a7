// Part of the stand-in server (see StandInServer), which replaces the app's servers here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for the Geonames place search (GET /places/search?q=&countryBias=&maxRows=, answering
 * {"geonames":[...]} with the fields the app reads) and the elevation service (GET
 * /elevation/xml?locations=lat,lng, answering its XML). Places come from data/places.json.
 */
class PlacesApi {
    static void register(HttpServer server) {
        server.createContext("/places/search", PlacesApi::search);
        server.createContext("/elevation/xml", PlacesApi::elevation);
    }

    /** A place matches when its name is in the query or the query is in its name; the bias country comes first. */
    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
        String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String bias = query.getOrDefault("countryBias", "");
        int maxRows = query.containsKey("maxRows") ? Integer.parseInt(query.get("maxRows")) : 100;
        JsonArray places = places();
        List<JsonObject> first = new ArrayList<>();
        List<JsonObject> rest = new ArrayList<>();
        for (int i = 0; i < places.size() && !q.isEmpty(); i++) {
            JsonObject place = places.get(i).getAsJsonObject();
            String name = place.get("name").getAsString().toLowerCase(Locale.ROOT);
            // Only the name field is compared, as a substring either way round, whereas the
            // Geonames search looks over all attributes of a place, such as country name and admin
            // codes.
            if (q.contains(name) || name.contains(q)) {
                (place.has("countryCode") && bias.equals(place.get("countryCode").getAsString()) ? first : rest).add(place);
            }
        }
        first.addAll(rest);
        JsonArray found = new JsonArray();
        for (int i = 0; i < first.size() && i < maxRows; i++) {
            found.add(first.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("geonames", found);
        StandInServer.send(exchange, 200, answer.toString());
    }

    /** The elevation of the nearest place in the data file. */
    private static void elevation(HttpExchange exchange) throws IOException {
        String[] at = StandInServer.parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("locations", "").split(",");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>INVALID_REQUEST</status>\n</ElevationResponse>";
        if (at.length == 2) {
            double lat = Double.parseDouble(at[0]);
            double lng = Double.parseDouble(at[1]);
            JsonArray places = places();
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < places.size(); i++) {
                JsonObject place = places.get(i).getAsJsonObject();
                double d = Math.pow(place.get("lat").getAsDouble() - lat, 2) + Math.pow(place.get("lng").getAsDouble() - lng, 2);
                // The value reported is the elevation of the nearest listed place that has one,
                // unlike an elevation service, which measures the point asked.
                if (place.has("elevation") && d < best) {
                    best = d;
                    nearest = place;
                }
            }
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>OK</status>\n <result>\n  <location>\n   <lat>" + lat + "</lat>\n   <lng>" + lng
                    + "</lng>\n  </location>\n  <elevation>" + nearest.get("elevation").getAsDouble() + "</elevation>\n  <resolution>30.0</resolution>\n </result>\n</ElevationResponse>";
        }
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonArray places() throws IOException {
        return new JsonParser().parse(StandInServer.readData("places.json")).getAsJsonObject().getAsJsonArray("geonames");
    }
}
