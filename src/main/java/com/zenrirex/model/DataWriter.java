/*
 * Adds typed setters to the reader, so every writable store can also be read back through the same
 * column names.
 */
package com.zenrirex.model;

abstract public class DataWriter extends DataReader {

    abstract public void putString(final String colName, final String value);

    abstract public void putInteger(final String colName, final Integer value);

    abstract public void putBoolean(final String colName, final Boolean value);

    abstract public void putDouble(final String colName, final Double value);
}
