/*
 * Configures and builds an OkHttpClient with optional basic auth, fixed extra headers, a disk
 * cache, a chain of application interceptors and fixed timeouts. Setters only record settings on
 * the builder; build wires them into the shared OkHttp builder in a fixed order. Interceptors run
 * in the order they are added: headers first, then optional logging, the debug-only request
 * recorder, and finally ClientInterceptor. As a result, later interceptors see the User-Agent and
 * extra headers. build adds to the same clientBuilder each time, so calling it twice registers the
 * interceptors twice.
 */
package com.zenrirex.http;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zenrirex.app.AppConfig;
import com.zenrirex.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientBuilder {

    /**
     * Used as the log tag and passed to ClientInterceptor; it is not the User-Agent header value.
     */
    private final String userAgent;
    /**
     * The cache is on by default, as set in the constructor.
     */
    private boolean cacheEnabled;
    private OkHttpClient.Builder clientBuilder;
    /**
     * At NONE, build adds no HttpLoggingInterceptor.
     */
    private HttpLoggingInterceptor.Level logLevel;
    private HashMap<String, String> headers;
    /**
     * Stays null until build fills it from AppConfig.userAgent.
     */
    private String userAgentHeader;


    public HttpClientBuilder(@NonNull String userAgent){
        this.userAgent = userAgent;
        this.headers = new HashMap<>();
        this.cacheEnabled = true;
        this.logLevel = HttpLoggingInterceptor.Level.NONE;
        this.clientBuilder = new OkHttpClient.Builder();
    }


    /**
     * Credentials.basic encodes "username:password" into a "Basic …" header value. OkHttp consults
     * the authenticator only after a 401 reply, so the header is not sent up front.
     */
    public HttpClientBuilder setBasicAuth(String username, String password){
        String basicAuth = Credentials.basic(username, password);
        clientBuilder.authenticator(new BasicAuthenticator(basicAuth));
        return this;
    }

    public HttpClientBuilder addHeader(String key, String value){
        this.headers.put(key, value);
        return this;
    }

    /**
     * Stored as a decimal string, so addIntHeader("X", 5) equals addHeader("X", "5").
     */
    public HttpClientBuilder addIntHeader(String key, int value){
        this.headers.put(key, Integer.toString(value));
        return this;
    }

    public OkHttpClient build(Context context){

        if (cacheEnabled) {
            // The cache is stored in a "responses" folder under the app cache directory and capped
            // at 10 MiB. If it cannot be created, the failure is logged and the client is built
            // without a cache.
            File cacheDirectory = new File(context.getCacheDir(), "responses");
            Cache cache = null;
            try {
                cache = new Cache(cacheDirectory, 10 * 1024 * 1024); // 10 MiB
            } catch (Exception e) {
                Logger.error(userAgent, "Could not create http cache", e);
            }
            if (cache != null) {
                clientBuilder.cache(cache);
            }
        }

        if (userAgentHeader == null) {
            userAgentHeader = AppConfig.userAgent;
        }
        // The interceptor gets the same map object, so headers added to this builder after build
        // also reach that client's requests.
        UserAgentInterceptor interceptor = new UserAgentInterceptor(userAgentHeader, headers);
        clientBuilder.interceptors().add(interceptor);

        if (this.logLevel != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(this.logLevel);
            clientBuilder.interceptors().add(loggingInterceptor);
        }

        // The recorder is added only when debug logging is on at build time.
        if (Logger.getLogLevel() >= Log.DEBUG) {
            clientBuilder.interceptors().add(new PostmanCollection.CollectionInterceptor());
        }

        clientBuilder.interceptors().add(new ClientInterceptor(userAgent));

        // Timeouts
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        // Connect and write time out after 10 seconds and reads after 30; these apply to every
        // call made by this client.
        clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);

        // Build the OkHttpClient
        return clientBuilder.build();
    }

    /**
     * Strips any existing User-Agent and sets the configured one. Extra headers are appended, so a
     * key the request already carries ends up with two values.
     */
    private static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;
        private final HashMap<String, String> headers;

        public UserAgentInterceptor(String userAgent, HashMap<String, String> headers) {
            this.userAgent = userAgent;
            this.headers = headers;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request.Builder builder = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent);
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
            Request requestWithUserAgent = builder.build();
            return chain.proceed(requestWithUserAgent);
        }
    }


    private static class BasicAuthenticator implements Authenticator {

        private final String credentials;

        public BasicAuthenticator(String credentials) {
            this.credentials = credentials;
        }

        @Override
        public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {
            // A count of 3 means two authenticated retries have already failed. For example, a
            // first 401 counts 1 and is retried with credentials, and a third 401 in the chain
            // returns null, which stops OkHttp from retrying.
            if (responseCount(response) >= 3) {
                return null; // Give up, we've already attempted to authenticate.
            }

            return response.request().newBuilder()
                    .header("Authorization", credentials)
                    .build();
        }

        /**
         * Counts this response plus every earlier one linked through priorResponse.
         */
        private int responseCount(Response response) {
            int result = 1;
            while ((response = response.priorResponse()) != null) {
                result++;
            }
            return result;
        }
    }
}
