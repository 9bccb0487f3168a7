/*
 * Reads a model's fields from the current row of a Cursor by column name, for BaseModel.fromCursor
 * and listFromCursor. A column missing from the result set yields null. The integer, long and
 * float getters also return null for a SQL NULL instead of the cursor's zero. The cursor must
 * already sit on a row, because this class never moves it.
 */
package com.zenrirex.model;

import android.content.Context;
import android.database.Cursor;

import com.zenrirex.util.Flags;

public class CursorStore extends DataReader {

	private final Cursor cursor;

	private final Context context;

	public CursorStore(final Cursor cursor, final Context context) {
		this.cursor = cursor;
		this.context = context;
	}

	public String getString(final String colName) {
		String result = null;
		final int idx = this.cursor.getColumnIndex(colName);
		if (idx != -1) {
			result = this.cursor.getString(idx);
		}
		return result;
	}

	public Integer getInteger(final String colName) {
		Integer result = null;
		final int idx = this.cursor.getColumnIndex(colName);
		if (idx != -1) {
			// isNull is checked because getInt returns 0 for a NULL cell, which could not be told
			// apart from a stored 0.
			if (!this.cursor.isNull(idx)) {
				result = this.cursor.getInt(idx);
			}
		}
		return result;
	}

	public Boolean getBoolean(final String colName) {
		Boolean result = null;
		final String raw = getString(colName);
		if (raw != null) {
			// Text "true", "1" or "Y" reads as true and any other text as false, while NULL or a
			// missing column gives null. For example, a column holding 0 gives false.
			result = Flags.equalsNullSafe(raw, "true") || Flags.equalsNullSafe(raw, "1") || Flags.equalsNullSafe(raw, "Y");
		}
		return result;
	}

	public Double getDouble(final String colName) {
		Double result = null;
		final int idx = this.cursor.getColumnIndex(colName);
		if (idx != -1) {
			result = this.cursor.getDouble(idx);
		}
		return result;
	}

	public Long getLong(final String colName) {
		Long result = null;
		final int idx = this.cursor.getColumnIndex(colName);
		if (idx != -1) {
			if (!this.cursor.isNull(idx)) {
				result = this.cursor.getLong(idx);
			}
		}
		return result;
	}

	public Float getFloat(final String colName) {
		Float result = null;
		final int idx = this.cursor.getColumnIndex(colName);
		if (idx != -1) {
			if (!this.cursor.isNull(idx)) {
				result = this.cursor.getFloat(idx);
			}
		}
		return result;
	}
}
