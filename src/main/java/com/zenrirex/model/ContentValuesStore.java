/*
 * Adapts ContentValues to DataWriter so models can produce rows for a content provider insert or
 * update. Nulls are written as explicit SQL NULLs, but a null _id is dropped from the values
 * instead. Booleans are stored as 1 or 0.
 */
package com.zenrirex.model;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.Nullable;

import com.zenrirex.util.Flags;

public class ContentValuesStore extends DataWriter {

	private ContentValues values;

	private final Context context;

	public ContentValuesStore(final ContentValues values, @Nullable final Context context) {
		this.values = values;
		this.context = context;
	}

	public String getString(final String colName) {
		return this.values.getAsString(colName);
	}

	public Integer getInteger(final String colName) {
		return this.values.getAsInteger(colName);
	}

	/**
	 * When getAsBoolean gives null, the value's text form is tested instead: "true", "1" or "Y"
	 * give true and any other non-null text gives false. For example, a stored 1 reads back as
	 * true.
	 */
	public Boolean getBoolean(final String colName) {
		Boolean result = this.values.getAsBoolean(colName);
		if (result == null) {
			final String raw = getString(colName);
			if (raw != null) {
				result = Flags.equalsNullSafe(raw, "true") || Flags.equalsNullSafe(raw, "1") || Flags.equalsNullSafe(raw, "Y");
			}
		}
		return result;
	}

	public Double getDouble(final String colName) {
		return this.values.getAsDouble(colName);
	}

	public Long getLong(final String colName) {
		return this.values.getAsLong(colName);
	}

	public Float getFloat(final String colName) {
		return this.values.getAsFloat(colName);
	}

	public ContentValues getValues() {
		return this.values;
	}

	public void putString(final String colName, final String value) {
		if (value == null) {
			// For _id a null removes the column, so it is left out of the insert or update
			// entirely. Other columns get an explicit NULL, so an update clears them.
			if (Flags.equalsNullSafe(colName, "_id")) {
				this.values.remove(colName);
			} else {
				this.values.putNull(colName);
			}
		} else {
			this.values.put(colName, value);
		}
	}

	public void putInteger(final String colName, final Integer value) {
		if (value == null) {
			if (Flags.equalsNullSafe(colName, "_id")) {
				this.values.remove(colName);
			} else {
				this.values.putNull(colName);
			}
		} else {
			this.values.put(colName, value);
		}
	}

	public void putBoolean(final String colName, final Boolean value) {
		if (value == null) {
			this.values.putNull(colName);
		} else {
			// Stored as 1 or 0; the "1" case in getBoolean reads it back as true.
			this.values.put(colName, value ? 1 : 0);
		}
	}

	public void putDouble(final String colName, final Double value) {
		if (value == null) {
			this.values.putNull(colName);
		} else {
			this.values.put(colName, value);
		}
	}
}
