/*
 * Converts between an Android Bundle and a JSONObject, copying only Integer, Long, Boolean,
 * Double, Float and CharSequence values in either direction. Keys whose value is null are skipped,
 * and any other value type throws IllegalArgumentException, so nested bundles, arrays or
 * parcelables cannot pass through.
 */
package com.zenrirex.util;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleJson {
    /**
     * Walks every key of the bundle and stores its value under the same key; if one value throws,
     * the exception propagates and the partly filled object is not returned.
     */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        Iterator<String> bundleIt = bundle.keySet().iterator();
        JSONObject json = new JSONObject();

        while (bundleIt.hasNext()) {
            String key = bundleIt.next();
            Object val = bundle.get(key);

            if (val != null) {
                if (val instanceof Integer) { // Int
                    json.put(key, val);
                } else if (val instanceof Long) { // Long
                    json.put(key, val);
                } else if (val instanceof Boolean) { // Boolean
                    json.put(key, val);
                } else if (val instanceof Double) {
                    json.put(key, val);
                } else if (val instanceof Float) {
                    // Float is widened to double before it is stored, so 0.1f becomes
                    // 0.10000000149011612, and a later jsonToBundle call puts it back with
                    // putDouble rather than putFloat.
                    json.put(key, (double) (Float) val);
                } else if (val instanceof CharSequence) {
                    json.put(key, val);
                } else {
                    throw new IllegalArgumentException("Type not handled");
                }
            }

        } // end loop

        return json;
    }

    /**
     * Returns null for a null object and an empty Bundle for an object with no keys.
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        // names() is null for an empty object
        JSONArray keys = json.names();


        Bundle bundle = new Bundle();

        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.optString(i);
            // get returns the parsed type, so JSON numbers arrive as Integer, Long or Double,
            // while JSONObject.NULL, nested objects and arrays fall to the else branch and throw.
            Object val = json.get(key);

            if (val != null) {
                if (val instanceof Integer) { // Int
                    bundle.putInt(key, (Integer) val);
                } else if (val instanceof Long) { // Long
                    bundle.putLong(key, (Long) val);
                } else if (val instanceof Double) {
                    bundle.putDouble(key, (Double) val);
                } else if (val instanceof Float) {
                    bundle.putFloat(key, (Float) val);
                } else if (val instanceof Boolean) { // Boolean
                    bundle.putBoolean(key, (Boolean) val);
                } else if (val instanceof CharSequence) {
                    bundle.putCharSequence(key, (CharSequence) val);
                } else {
                    throw new IllegalArgumentException("Type not handled");
                }
            }
        }

        return bundle;
    }
}
