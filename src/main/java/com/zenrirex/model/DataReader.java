/*
 * Defines the typed, by-name read interface shared by the cursor, bundle, content-values and JSON
 * stores, where a getter returns null for an absent value. The concrete helpers supply defaults
 * for nulls and parse a string column as JSON, using only the abstract getters.
 */
package com.zenrirex.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrirex.util.Logger;

abstract public class DataReader {

    abstract public String getString(final String colName);

    abstract public Integer getInteger(final String colName);

    abstract public Boolean getBoolean(final String colName);

    abstract public Double getDouble(final String colName);

    abstract public Long getLong(final String colName);

    abstract public Float getFloat(final String colName);

    /**
     * The Or variants unbox the nullable getter and substitute ifNull when it returns null. For
     * example, getLongOr("count", 0) gives 0 for a missing column.
     */
    public boolean getBooleanOr(final String colName, final boolean ifNull) {
        final Boolean b = getBoolean(colName);
        return b == null ? ifNull : b.booleanValue();
    }

    public double getDoubleOr(final String colName, final double ifNull) {
        final Double d = getDouble(colName);
        return d == null ? ifNull : d.doubleValue();
    }

    public long getLongOr(final String colName, final long ifNull) {
        final Long l = getLong(colName);
        return l == null ? ifNull : l.longValue();
    }

    public float getFloatOr(final String colName, final float ifNull) {
        final Float f = getFloat(colName);
        return f == null ? ifNull : f.floatValue();
    }

    /**
     * Parses the column's string value as a JSON object. Malformed text is reported through Logger
     * and yields null, as does a missing value.
     */
    public JSONObject getJsonObject(final String colName) {
        JSONObject result = null;
        final String rawVal = getString(colName);
        if (rawVal != null) {
            try {
                result = new JSONObject(rawVal);
            } catch (final JSONException e) {
                Logger.reportException(e, true);
            }
        }

        return result;
    }
}
