/*
 * Reads and writes model fields in an android Bundle by key, so writeFields can fill a bundle and
 * readFields can rebuild a model from it. A missing key reads as null and writing null removes the
 * key, so an absent value and a null value round-trip the same way.
 */
package com.zenrirex.model;

import android.os.Bundle;

public class BundleStore extends DataWriter {

	private Bundle bundle;

	public BundleStore(final Bundle bundle) {
		this.bundle = bundle;
	}

	public String getString(final String colName) {
		return this.bundle.containsKey(colName) ? this.bundle.getString(colName) : null;
	}

	public Integer getInteger(final String colName) {
		// containsKey is checked first because getInt returns 0 for a missing key. With the check,
		// a missing key yields null rather than a false 0.
		return this.bundle.containsKey(colName) ? this.bundle.getInt(colName) : null;
	}

	public Boolean getBoolean(final String colName) {
		return this.bundle.containsKey(colName) ? this.bundle.getBoolean(colName) : null;
	}

	public Double getDouble(final String colName) {
		return this.bundle.containsKey(colName) ? this.bundle.getDouble(colName) : null;
	}

	public Long getLong(final String colName) {
		return this.bundle.containsKey(colName) ? this.bundle.getLong(colName) : null;
	}

	public Float getFloat(final String colName) {
		return this.bundle.containsKey(colName) ? this.bundle.getFloat(colName) : null;
	}

	public Bundle getBundle() {
		return this.bundle;
	}

	/**
	 * A null removes the key instead of storing null, so the containsKey test in the getters keeps
	 * meaning the key has a value.
	 */
	public void putString(final String colName, final String value) {
		if (value == null) {
			this.bundle.remove(colName);
		} else {
			this.bundle.putString(colName, value);
		}
	}

	public void putInteger(final String colName, final Integer value) {
		if (value == null) {
			this.bundle.remove(colName);
		} else {
			this.bundle.putInt(colName, value);
		}
	}

	public void putBoolean(final String colName, final Boolean value) {
		if (value == null) {
			this.bundle.remove(colName);
		} else {
			this.bundle.putBoolean(colName, value);
		}
	}

	public void putDouble(final String colName, final Double value) {
		if (value == null) {
			this.bundle.remove(colName);
		} else {
			this.bundle.putDouble(colName, value);
		}
	}
}
