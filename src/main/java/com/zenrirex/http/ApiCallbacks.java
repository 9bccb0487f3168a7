/*
 * Sends one HTTP request through a supplied OkHttpClient and turns the reply into a response
 * object that the subclass creates. executeSync checks connectivity, builds the request from the
 * chosen method and params, adds the per-call headers, runs the call, and passes the raw body
 * (possibly null) to the response's parse method. Exceptions from the call or from parsing are not
 * thrown; the first one is stored on the response and reported to Logger. executeAsync wraps
 * executeSync in an ExecutorTask and hands the result to a callback. A static counter shared by
 * every instance numbers each call, so that log lines from one request can be matched.
 */
package com.zenrirex.http;

import android.content.Context;
import android.util.Log;

import com.zenrirex.util.ExecutorTask;
import com.zenrirex.util.Flags;
import com.zenrirex.util.Logger;

import java.net.UnknownHostException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public abstract class ApiCallbacks {

    private final static String TAG = "RBApiClient";

    /**
     * Shared by all instances and read or written only inside the class-level lock in executeSync.
     */
    private static int requestCounter = 0;

    public interface ResponseCallback<T extends ApiResponse>{
        void onResult(T response);
    }

    private final Context context;
    private final OkHttpClient client;
    private final String url;
    private final RequestParams params;
    private final HttpMethod method;
    private final boolean verbose;

    /**
     * Created lazily by addHeader; while it is null, no per-call headers are added.
     */
    private HashMap<String, String> headers;

    /**
     * Defaults to POST with non-verbose logging.
     */
    public ApiCallbacks(Context context, OkHttpClient client, String url, RequestParams params){
        this(context, client, url, params, HttpMethod.POST);
    }

    public ApiCallbacks(Context context, OkHttpClient client, String url, RequestParams params, HttpMethod method){
        this(context, client, url, params, method, false);
    }

    /**
     * verbose only decides whether the full response body is logged at debug level, or just a
     * short notice.
     */
    public ApiCallbacks(Context context, OkHttpClient client, String url,  RequestParams params, HttpMethod method, boolean verbose) {
        this.context = context;
        this.client = client;
        this.url = url;
        this.params = params;
        this.method = method;
        this.verbose = verbose;
    }

    /**
     * Failures of the network call and of parse are caught, but errors raised while building the
     * request (for example from toGetUrl) propagate. The unchecked cast means T must match what
     * createResponse returns, or the caller gets a ClassCastException.
     */
    public <T extends ApiResponse> T executeSync() {
        String rawResponse = null;
        ApiResponse response = createResponse();
        Exception networkException = null;
        int requestNumber;
        // Increments stop at Integer.MAX_VALUE, so the number never wraps to a negative value;
        // from then on every call logs that same number.
        synchronized (ApiCallbacks.class) {
            if (requestCounter < Integer.MAX_VALUE) {
                requestCounter++;
            }
            requestNumber = requestCounter;
        }
        String logPrefix = "[" + requestNumber + "] ";
        // With no connection, no request is sent and parse is never called, so the response keeps
        // its unparsed state plus a NoConnectionException error.
        if (!Flags.isNetworkAvailable(context)) {
            networkException = new NoConnectionException();
        } else {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // The label only feeds the debug log; it stays "POST" for the default branch.
            String debugRequestMethod = "POST";
            switch (method){
                case PUT:
                    debugRequestMethod = "PUT";
                    if (params != null) {
                        requestBuilder.put(params.toRequestBody());
                    }
                    break;
                case GET:
                    debugRequestMethod = "GET";
                    if (params != null) {
                        // toGetUrl rebuilds the URL with every param as a query parameter,
                        // replacing the URL set above; it throws IllegalStateException if files
                        // were added.
                        requestBuilder.url(params.toGetUrl(url));
                        requestBuilder.get();
                    }
                    break;
                case DELETE:
                    debugRequestMethod = "DELETE";
                    if(params != null){
                        requestBuilder.delete(params.toRequestBody());
                    }
                    break;
                case POST:
                default:
                    if (params != null) {
                        requestBuilder.post(params.toRequestBody());
                    }
            }
            // addHeader appends rather than replaces, so these sit beside any headers added later
            // by the client's interceptors.
            if (headers != null) {
                for (String header : headers.keySet()) {
                    requestBuilder.addHeader(header, headers.get(header));
                }
            }
            Request request = requestBuilder.build();
            // The params string is built only when debug logging is on; RequestParams.toString
            // masks private values.
            if (Logger.getLogLevel() >= Log.DEBUG) {
                String paramsText = params == null ? null : params.toString();
                Logger.debug(TAG, logPrefix + debugRequestMethod + ": " + request.url() + " : " + paramsText);
            }
            try {
                // The call blocks the current thread. OkHttp does not throw on HTTP error status
                // codes, so an error page body still reaches parse.
                ResponseBody responseBody = client.newCall(request).execute().body();
                if (responseBody != null){
                    rawResponse = responseBody.string();
                    if (Logger.getLogLevel() >= Log.DEBUG) {
                        if (verbose) {
                            Logger.debug(TAG, logPrefix + "Response: " + rawResponse);
                        } else {
                            Logger.debug(TAG, logPrefix + "Got Response");
                        }
                    }
                }

            } catch (Exception e) {
                networkException = e;
                Logger.warn(TAG, logPrefix + "Request as string failed");
            }
            try {
                // parse runs even after a failed call, with rawResponse null, so implementations
                // must accept null. A parse error is kept only if there is no earlier network
                // error.
                response.parse(rawResponse);
            } catch (Exception e) {
                if(networkException == null){
                    networkException = e;
                }
                Logger.error(TAG, logPrefix + "Parse response failed", e);
            }
        }
        if(networkException != null){
            Logger.debug(TAG, logPrefix + "hitException String: " + describeError(networkException));
            Logger.reportError(TAG, logPrefix + "hitException: " + networkException.getMessage(), networkException, false);
        }
        if(rawResponse == null){
            Logger.warn(TAG, logPrefix + "Null raw response");
        }
        if (response == null) {
            Logger.warn(TAG, logPrefix + "Null Response");
        }
        // A null from createResponse skips setError, and the method then returns null.
        if (response != null && networkException != null) {
            response.setError(networkException);
        }
        return (T) response;
    }

    /**
     * The request runs in the task's doInBackground and the result is delivered from
     * onPostExecute; a null callback means the result is dropped.
     */
    public <T extends ApiResponse> void executeAsync(final ResponseCallback<T> callback) {
        new ExecutorTask<Void, Void, T>() {

            @Override
            protected T doInBackground(Void... params) {
                return executeRequest(params);
            }

            @Override
            protected void onPostExecute(T result) {
                deliverResult(result);
            }

            protected T executeRequest(Void... args) {
                return executeSync();
            }

            protected void deliverResult(T result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }.startTask((Void)null);
    }

    /**
     * Called once at the start of every executeSync, before the connectivity check, so each call
     * gets a new response object.
     */
    protected abstract ApiResponse createResponse();

    /**
     * Non-static inner class: each instance is tied to an enclosing ApiCallbacks and uses its
     * describeError.
     */
    public abstract class ApiResponse {
        private Exception error;

        public boolean hasError() {
            return error != null;
        }

        /**
         * Returns null both when there is no error and when no known type appears in the error's
         * cause chain.
         */
        public String getErrorMessage(Context context) {
            if (error != null) {
                return describeError(error);
            }
            return null;
        }

        public abstract void parse(String raw);

        public void setError(Exception e) {
            error = e;
        }
    }

    /**
     * Walks the cause chain until a known type matches; for example, an IOException wrapping an
     * UnknownHostException yields "Could Not Connect to Server". Returns null if nothing matches.
     */
    private String describeError(Throwable e){
        String message = null;
        if (e instanceof NoConnectionException) {
            message = "No Internet Connection Found";
        } else if (e instanceof UnknownHostException) {
            message = "Could Not Connect to Server";
        }
        if (message == null) {
            if (e.getCause() != null) {
                message = describeError(e.getCause());
            }
        }
        return message;
    }

    public class NoConnectionException extends Exception{
    }

    public enum HttpMethod {
        POST,
        GET,
        PUT,
        DELETE,
    }

    /**
     * A repeated key overwrites the earlier value. The header takes effect only if it is added
     * before the next execute call.
     */
    public void addHeader(String key, String value){
        if(headers == null){
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }
}
