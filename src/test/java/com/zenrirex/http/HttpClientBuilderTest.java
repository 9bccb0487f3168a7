/*
 * Starts a JDK HttpServer on a loopback port, sends one form POST through a client built by
 * HttpClientBuilder, and checks on the server side what arrived. It checks three things: the user
 * agent from AppConfig, an extra header added with addHeader, and the URL-encoded body made by
 * RequestParams.toRequestBody. The handler writes into an array that the test thread reads after
 * execute returns. The reply is sent only after the handler has filled that array.
 */
package com.zenrirex.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenrirex.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class HttpClientBuilderTest {

    @Test
    public void clientSendsUserAgentHeadersAndForm() throws Exception {
        // Slots filled by the server handler: 0 is the user agent, 1 is the extra header and 2 is
        // the body text.
        final String[] seen = new String[3];
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            seen[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            seen[1] = exchange.getRequestHeaders().getFirst("X-Congregation");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            seen[2] = body.toString("UTF-8");
            // Status 204 with length -1 sends no body, so closing the response has nothing to
            // read.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            OkHttpClient client = new HttpClientBuilder("test").addHeader("X-Congregation", "Riverside").build(context);
            RequestParams params = new RequestParams();
            params.addParam("email", "a@example.org");
            params.addParam("days", 3);
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/echo")
                    .post(params.toRequestBody()).build()).execute().close();

            assertEquals(AppConfig.userAgent, seen[0]);
            assertEquals("Riverside", seen[1]);
            // The pairs are compared as sets, so their order in the body does not matter. The @ is
            // percent-encoded as %40, and the int 3 is sent as its decimal text.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("email=a%40example.org", "days=3")),
                    new java.util.HashSet<>(java.util.Arrays.asList(seen[2].split("&"))));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server thread
            // running.
            server.stop(0);
        }
    }
}
