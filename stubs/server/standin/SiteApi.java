// Part of the stand-in server (see StandInServer), which replaces the app's servers here.
package standin;

import com.sun.net.httpserver.HttpServer;

/**
 * The congregation's site: GET /site answers its settings and pages from data/site.json.
 */
class SiteApi {
    static void register(HttpServer server) {
        server.createContext("/site", exchange -> StandInServer.send(exchange, 200, StandInServer.readData("site.json")));
    }
}
