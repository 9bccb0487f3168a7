/*
 * Records outgoing requests, while logging is enabled, into one in-memory JSON collection held in
 * static fields that every interceptor instance shares. CollectionInterceptor starts a collection
 * when it is constructed and records each request in intercept before passing it on unchanged.
 * Each entry is keyed by its URL without the query string. A repeated URL overwrites the earlier
 * entry in place, so the requests and order arrays stay index-aligned. Every read or write of the
 * static state goes through class-synchronized methods, and the public collection field exposes
 * the finished JSON.
 */
package com.zenrirex.http;

import android.text.TextUtils;

import com.zenrirex.app.AppConfig;
import com.zenrirex.util.Flags;
import com.zenrirex.util.Logger;

import java.io.IOException;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PostmanCollection {

    public static class CollectionInterceptor implements Interceptor {
        public CollectionInterceptor() {
            // Each new interceptor built while logging is on starts a fresh collection, discarding
            // any requests recorded before.
            if (Logger.getLogLevel() > 0) {
                initCollection();
            }
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            if (Logger.getLogLevel() > 0) {
                recordRequest(chain);
            }
            // The request is passed on unchanged; recording errors are caught and logged inside
            // recordRequest, so they never stop the call.
            return chain.proceed(chain.request());
        }
    }

    // Copied into every recorded entry's collectionId.
    private static String collectionId;
    // These two arrays are the same objects stored inside collection, so adding to them updates
    // collection directly.
    private static JSONArray requests;
    private static JSONArray order;

    public static JSONObject collection;

    // JSON errors are logged and leave the fields partly set.
    private static synchronized void initCollection() {
        if (Logger.getLogLevel() == 0) {
            return;
        }
        try {
            collectionId = UUID.randomUUID().toString();
            collection = new JSONObject();
            collection.put("id", collectionId);
            collection.put("name", AppConfig.appLabel);
            collection.put("description", "");
            collection.put("folders", new JSONArray());
            collection.put("timestamp", System.currentTimeMillis());
            collection.put("synced", false);
            collection.put("remoteLink", "");
            requests = new JSONArray();
            collection.put("requests", requests);
            order = new JSONArray();
            collection.put("order", order);
        } catch (Exception ex) {
            Logger.printError(ex);
        }
    }

    private static synchronized void recordRequest(Interceptor.Chain chain) {
        if (Logger.getLogLevel() == 0) {
            return;
        }
        if (collection == null) {
            // Covers an interceptor that was built while logging was off.
            initCollection();
        }
        Request request = chain.request();
        if (request == null || TextUtils.isEmpty(request.url().toString())) {
            return;
        }
        // The query string is cut off, so ".../items?page=2" and ".../items?page=3" share the name
        // ".../items" and the second replaces the first.
        String uniqueName = request.url().toString();
        if (uniqueName.contains("?")) {
            uniqueName = uniqueName.substring(0, uniqueName.indexOf("?"));
        }
        String id = UUID.randomUUID().toString();
        try {
            // an entry with the same URL (without query) gets replaced
            Integer replace = null;
            // A linear scan that stops at the first matching name; since replacements keep names
            // unique, at most one entry matches.
            for (int i = 0; i < requests.length(); i++) {
                JSONObject json = requests.getJSONObject(i);
                String name = json.getString("name");
                if (Flags.equalsNullSafe(uniqueName, name)) {
                    replace = i;
                    break;
                }
            }
            JSONObject requestData = new JSONObject();
            requestData.put("id", id);
            // Headers are stored as OkHttp's multi-line text form, not as key/value objects.
            requestData.put("headers", request.headers().toString());
            requestData.put("url", request.url().toString());
            requestData.put("pathVariables", "");
            requestData.put("preRequestScript", "");
            requestData.put("method", request.method());
            JSONArray data = new JSONArray();
            // Only FormBody fields are captured one by one. Multipart and other bodies get
            // dataMode "params" and an empty data array.
            if (request.body() != null && request.body() instanceof FormBody) {
                FormBody formBody = (FormBody)request.body();
                requestData.put("dataMode", "urlencoded");
                for (int i = 0; i < formBody.size(); i++) {
                    JSONObject entry = new JSONObject();
                    entry.put("key", formBody.name(i));
                    entry.put("value", formBody.value(i));
                    entry.put("type", "text");
                    entry.put("enabled", true);
                    data.put(entry);
                }
            } else {
                requestData.put("dataMode", "params");
            }
            requestData.put("data", data);
            requestData.put("name", uniqueName);
            requestData.put("description", "");
            requestData.put("descriptionFormat", "html");
            requestData.put("time", System.currentTimeMillis());
            requestData.put("version", 2);
            requestData.put("responses", new JSONArray());
            requestData.put("tests", "");
            requestData.put("currentHelper", "normal");
            requestData.put("helperAttributes", "{}");
            requestData.put("collectionId", collectionId);
            requestData.put("synced", false);
            // The entry keeps its old position, and the matching order slot receives the new id,
            // so both arrays stay aligned.
            if (replace != null) {
                requests.put(replace, requestData);
                order.put(replace, id);
            } else {
                requests.put(requestData);
                order.put(id);
            }
        } catch (Exception ex) {
            Logger.printError(ex);
        }
    }
}
