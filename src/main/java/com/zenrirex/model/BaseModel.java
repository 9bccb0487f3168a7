/*
 * Gives models a single field-mapping hook that serves every storage format. toContentValues,
 * toJson and toBundle each wrap a fresh container in the matching DataWriter, let the subclass's
 * writeFields fill it, and return the container. The static factories go the other way: they
 * create an instance by reflection and have readFields pull its values from a DataReader over a
 * cursor, JSON object or bundle. A failure while building an item is logged and gives null instead
 * of an exception.
 */
package com.zenrirex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zenrirex.util.Logger;

abstract public class BaseModel {

    protected BaseModel() {
    }

    protected void readFields(DataReader reader) {
    }

    protected void writeFields(DataWriter writer) {
    }

    public void beforeSave(Context context) {
    }

    public void afterSave(Context context) {
    }

    public ContentValues toContentValues(final Context context) {
        final ContentValues contentValues = new ContentValues();
        final ContentValuesStore cvs = new ContentValuesStore(contentValues, context);

        writeFields(cvs);
        return cvs.getValues();
    }

    public JSONObject toJson() {
        final JSONObject jsonObj = new JSONObject();
        final JsonStore jsonStore = new JsonStore(jsonObj);

        writeFields(jsonStore);
        return jsonStore.getJson();
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        final BundleStore bs = new BundleStore(bundle);

        writeFields(bs);
        return bs.getBundle();
    }

    /**
     * Needs klass to have an accessible no-argument constructor for newInstance. Any exception
     * from construction or readFields is logged, and the method returns null instead of a
     * half-filled item.
     */
    public static <T extends BaseModel> T fromReader(final Class<T> klass, final DataReader reader) {
        T item = null;
        try {
            item = klass.newInstance();
            item.readFields(reader);
        } catch (final Exception e) {
            Logger.error("RBBaseModel", e);
            item = null;
        }
        return item;
    }

    public static <T extends BaseModel> T fromJson(final Class<T> klass, final JSONObject json) {
        return fromReader(klass, new JsonStore(json));
    }

    public static <T extends BaseModel> T fromCursor(final Class<T> klass, final Cursor cursor) {
        return fromCursor(klass, cursor, null);
    }

    /**
     * context is handed to CursorStore as is and may be null, which is what the two-argument
     * overload passes.
     */
    public static <T extends BaseModel> T fromCursor(final Class<T> klass, final Cursor cursor, final Context context) {
        return fromReader(klass, new CursorStore(cursor, context));
    }

    public static <T extends BaseModel> T fromBundle(final Class<T> klass, final Bundle bundle) {
        return fromReader(klass, new BundleStore(bundle));
    }

    public static <T extends BaseModel> ArrayList<T> listFromCursor(final Class<T> klass, final Cursor cursor) {
        return listFromCursor(klass, cursor, null);
    }

    public static <T extends BaseModel> ArrayList<T> listFromCursor(final Class<T> klass, final Cursor cursor, final Context context) {
        final ArrayList<T> list = new ArrayList<T>();
        if (cursor != null) {
            try {
                // Rewinds to before the first row so the loop reads every row wherever the caller
                // left the cursor. The cursor is left open for the caller.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    final T item = fromReader(klass, new CursorStore(cursor, context));
                    // An item that fails to build comes back from fromReader as null and is still
                    // added, so the list keeps one entry per row.
                    list.add(item);
                }
            } catch (final Exception e) {
                Logger.error("RBBaseModel", e);
            }
        }
        return list;
    }

    public static <T extends BaseModel> ArrayList<T> listFromJson(final Class<T> klass, final JSONArray arr) {
        final ArrayList<T> list = new ArrayList<T>();
        if (arr != null) {
            try {
                final int len = arr.length();
                for (int i = 0; i < len; ++i) {
                    // getJSONObject throws for an element that is not an object, which stops the
                    // loop and returns only the earlier items.
                    final T item = fromReader(klass, new JsonStore(arr.getJSONObject(i)));
                    list.add(item);
                }
            } catch (final Exception e) {
                Logger.error("RBBaseModel", e);
            }
        }
        return list;
    }
}
