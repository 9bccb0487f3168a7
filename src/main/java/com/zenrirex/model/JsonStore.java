/*
 * Reads and writes model fields as keys of a JSONObject; it is the store behind BaseModel.toJson,
 * fromJson and listFromJson. Getters return null for a missing key or a JSON null. A value that
 * does not convert to the requested number type is logged and also gives null.
 */
package com.zenrirex.model;

import com.zenrirex.util.Flags;
import com.zenrirex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStore extends DataWriter {

	private JSONObject json;

	public JsonStore(final JSONObject json) {
		this.json = json;
	}

	public String getString(final String colName) {
		String result = null;
		// isNull is true both for a missing key and for JSONObject.NULL, so both give null.
		// optString turns numbers and booleans into their text.
		if (!this.json.isNull(colName)) {
			result = this.json.optString(colName);
		}
		return result;
	}

	public Integer getInteger(final String colName) {
		Integer result = null;
		if (!this.json.isNull(colName)) {
			try {
				result = this.json.getInt(colName);
			} catch (final JSONException e) {
				Logger.printError(e);
			}
		}
		return result;
	}

	/**
	 * A present value is judged by its text form: "true", "1" or "Y" give true and anything else
	 * gives false. For example, a JSON 1 becomes "1" and reads true, while "no" or 0 reads false.
	 */
	public Boolean getBoolean(final String colName) {
		Boolean result = null;
		if (!this.json.isNull(colName)) {
			final String raw = getString(colName);
			if (raw != null) {
				result = Flags.equalsNullSafe(raw, "true") || Flags.equalsNullSafe(raw, "1") || Flags.equalsNullSafe(raw, "Y");
			}
			if (result == null) {
				try {
					result = this.json.getBoolean(colName);
				} catch (final JSONException e) {
					Logger.printError(e);
				}
			}
			if (result == null) {
				result = false;
			}
		}
		return result;
	}

	public Double getDouble(final String colName) {
		Double result = null;
		if (!this.json.isNull(colName)) {
			try {
				result = this.json.getDouble(colName);
			} catch (final JSONException e) {
				Logger.printError(e);
			}
		}
		return result;
	}

	public Long getLong(final String colName) {
		Long result = null;
		if (!this.json.isNull(colName)) {
			try {
				result = this.json.getLong(colName);
			} catch (final JSONException e) {
				Logger.printError(e);
			}
		}
		return result;
	}

	/**
	 * The value is read as a double and narrowed, so extra precision is lost and a magnitude
	 * beyond float range becomes infinity.
	 */
	public Float getFloat(final String colName) {
		Float result = null;
		if (!this.json.isNull(colName)) {
			Double val = null;
			try {
				val = this.json.getDouble(colName);
			} catch (final JSONException e) {
				Logger.printError(e);
			}
			if (val != null) {
				result = val.floatValue();
			}
		}
		return result;
	}

	public void putString(final String colName, final String value) {
		try {
			// org.json's put with a null value removes the key, so a null field is left out of the
			// JSON rather than written as null.
			this.json.put(colName, value);
		} catch (final Exception e) {
			Logger.reportException(e, true);
		}
	}

	public void putInteger(final String colName, final Integer value) {
		try {
			this.json.put(colName, value);
		} catch (final Exception e) {
			Logger.reportException(e, true);
		}
	}

	public void putBoolean(final String colName, final Boolean value) {
		try {
			this.json.put(colName, value);
		} catch (final Exception e) {
			Logger.reportException(e, true);
		}
	}

	public void putDouble(final String colName, final Double value) {
		try {
			this.json.put(colName, value);
		} catch (final Exception e) {
			Logger.reportException(e, true);
		}
	}

	/**
	 * Returns a nested object directly, or null when the key is missing or holds something other
	 * than an object. Unlike the base version, a string containing JSON text is not parsed.
	 */
	@Override
	public JSONObject getJsonObject(final String colName) {
		return this.json.optJSONObject(colName);
	}

	public JSONObject getJson() {
		return this.json;
	}
}
