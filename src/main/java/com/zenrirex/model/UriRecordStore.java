/*
 * Saves and looks up models through a content provider at one fixed Uri. findBy loads the first
 * matching row into a model via BaseModel.fromCursor. upsert turns a Storable into ContentValues
 * and queries for a row with the same key. It then updates that row, or inserts a new one and
 * writes the new row id back into the record. beforeSave runs before the values are built and
 * afterSave after the write.
 */
package com.zenrirex.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import com.zenrirex.util.StreamUtils;

public class UriRecordStore {

    private final Uri uri;

    // when set, null values are dropped before saving
    private boolean removeNulls;

    public UriRecordStore(final Uri uri) {
        this.uri = uri;
    }

    /**
     * colValue is bound as a query argument, while colName goes into the SQL text as is. Returns
     * null when no row matches or the query gives no cursor, and any cursor is closed in both
     * cases.
     */
    public <T extends BaseModel> T findBy(final Class<T> klass, final Context context, final String colName, final String colValue) {
        final String sel = colName + " = ?";
        final String args[] = new String[] { colValue };
        // the sort order carries the LIMIT clause so only one row is fetched
        final String order = colName + " LIMIT 1";
        final Cursor cursor = context.getContentResolver().query(this.uri, null, sel, args, order);
        final T item = cursor != null && cursor.moveToFirst() ? BaseModel.fromCursor(klass, cursor, context) : null;
        StreamUtils.closeQuietly(cursor);
        return item;
    }

    public void save(final Context context, final Storable record) {
        final Integer id = record.getId();
        // A record without an id passes a null key, so upsert falls back to the _id held in the
        // content values. When those values come from ContentValuesStore a null _id is removed, so
        // the record is inserted.
        upsert(context, record, "_id", id != null ? Integer.toString(id) : null);
    }

    public void upsert(final Context context, final Storable record, final String keyColumn, final String keyValue) {
        record.beforeSave(context);
        final ContentValues cv = record.toContentValues(context);
        // An explicit keyValue wins; otherwise the key is taken from the values themselves. For
        // example, upsert(ctx, r, "code", null) uses r's own "code" value.
        final String keyVal = keyValue != null ? keyValue : cv.getAsString(keyColumn);

        // Keys are collected first and removed after the loop, because removing from cv while
        // iterating its valueSet would modify the set under the iterator.
        if (removeNulls) {
            final ArrayList<String> nullKeys = new ArrayList<String>();
            for (final Map.Entry<String, Object> entry : cv.valueSet()) {
                if (entry.getValue() == null) {
                    nullKeys.add(entry.getKey());
                }
            }
            for (final String key : nullKeys) {
                cv.remove(key);
            }
        }

        // The existence check fetches only the key column. Any count above zero leads to an update
        // of every row matching the key.
        if (keyVal != null) {
            final String[] projection = new String[] { keyColumn };
            final String selection = keyColumn + " = ?";
            final String[] args = new String[] { keyVal };

            final Cursor cursor = context.getContentResolver().query(this.uri, projection, selection, args, null);
            final int numRows = cursor != null ? cursor.getCount() : 0;
            StreamUtils.closeQuietly(cursor);

            if (numRows == 0) {
                final Uri uri = context.getContentResolver().insert(this.uri, cv);
                // The insert is expected to return a Uri ending in the new row id, which parseId
                // reads and which is narrowed to int.
                final int id = (int)ContentUris.parseId(uri);
                record.setId(id);
            } else {
                context.getContentResolver().update(this.uri, cv, selection, args);
            }
        } else {
            // With no key at all, the record is inserted without a lookup.
            final Uri uri = context.getContentResolver().insert(this.uri, cv);
            final int id = (int)ContentUris.parseId(uri);
            record.setId(id);
        }

        record.afterSave(context);
    }

    /**
     * The contract upsert relies on: hooks around the write, an id read before saving and set
     * after an insert, and conversion to the columns to write.
     */
    public interface Storable {

        void beforeSave(Context context);

        void afterSave(Context context);

        Integer getId();

        void setId(final Integer id);

        ContentValues toContentValues(Context context);
    }
}
