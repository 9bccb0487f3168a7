package com.zenrirex.http;

import java.io.File;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Methods to construct and manage properties for HTTP Requests
 */
public class RequestParams {

    /**
     * HashMap, so the order of params in bodies, query strings and toString is unspecified.
     */
    private HashMap<String, String> values = new HashMap<>();

    private HashMap<String, File> files;

    // keys whose values are masked in toString()
    private HashMap<String, Boolean> privateParams;

    /**
     * Creates a RequestParams instance.
     */
    public RequestParams() { }
     

    /**
     * Adds an int param to RequestParams.
     * @param key the key name for the new param.
     * @param value the value for the new param.
     */
    
    public void addParam(String key, int value) {
    	String strValue = Integer.toString(value);
    	addParam(key, strValue);
    }
     

    /**
     * Adds a double param to RequestParams.
     * @param key the key name for the new param.
     * @param value the value for the new param.
     */
    
    public void addParam(String key, double value) {
    	// Double.toString formatting is sent as is: 1 becomes "1.0" and 10000000 becomes "1.0E7".
    	String strValue = Double.toString(value);
    	addParam(key, strValue);
    }
     

    /**
     * Adds an "off-the-shelf" pair of Strings to RequestParams.
     * @param key the key name for the new param.
     * @param value the value string for the new param.
     */
    
    public void addParam(String key, String value) {
    	addParam(key, value, false);
    }
     

    /**
     * Adds a param to the request params. Null keys or values are ignored.
     * @param key the key name for the new param.
     * @param value the value string for the new param.
     * @param isPrivate whether or not the value is PII data and should be obfuscated in the log
     */
    public void addParam(String key, String value, boolean isPrivate) {
        // A null key or value is dropped silently, and a repeated key replaces the value. Once a
        // key is marked private it stays private, even if re-added with isPrivate false.
        if (key != null && value != null) {
            if (isPrivate) {
                if (privateParams == null) {
                    privateParams = new HashMap<>();
                }
                privateParams.put(key, true);
            }
            values.put(key, value);
        }
    }
     

    /**
     * Returns whether any files have been added.
     */
    public boolean hasFiles() {
    	// True whenever the map exists, even if it is empty.
    	return files != null;
    }
     
/**
 * Returns a String representation of this entity's parameters
 * for debugging.
 */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append('{');
        int count = 0;
        for (String key : values.keySet()) {
            if (count > 0) {
                result.append(", ");
            }
            count++;
            result.append(key).append('=');
            // Masked so that values flagged as private never reach the log.
            if (isPrivate(key)) {
                result.append("*PRIVATE_DATA*");
            } else {
                result.append(values.get(key));
            }
        }

        if (hasFiles()) {
            for (String key : files.keySet()) {
                if (count > 0) {
                    result.append(", ");
                }
                count++;
                result.append(key).append('=');
                result.append("*FILE_DATA*");
            }
        }
         
        result.append('}');
        return result.toString();
    }


    /**
     * Handles both a missing map and keys that were never marked.
     */
    private boolean isPrivate(String key) {
        return privateParams != null && privateParams.get(key) != null && privateParams.get(key);
    }
     

    /**
     * With files, builds a multipart form in which each file part uses its key as both field name
     * and filename. Otherwise builds a url-encoded form, which is empty when no params were added.
     */
    public RequestBody toRequestBody() {
        RequestBody body;
        if (hasFiles()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            for (String p : values.keySet()) {
                builder.addFormDataPart(p, values.get(p));
            }
            for (String fp : files.keySet()) {
                builder.addFormDataPart(fp, fp, RequestBody.create(MediaType.parse("application/octet-stream"), files.get(fp)));
            }
            body = builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            for (String p : values.keySet()) {
                builder.add(p, values.get(p));
            }
            body =builder.build();
        }
        return body;
    }


    public HttpUrl toGetUrl(String url) {
        if (hasFiles()) {
            throw new IllegalStateException("Trying to call GET with file param");
        }
        // HttpUrl.parse returns null for an unparseable url, which makes newBuilder throw
        // NullPointerException.
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (String p : values.keySet()) {
            // Values are encoded and appended after any query already present in url.
            builder.addQueryParameter(p, values.get(p));
        }
        return builder.build();
    }
}
