/*
 * Pairs a string validity check with a receiver for text messages.
 */
package com.zenrirex.siddurlib;

public interface SiddurCallback {	
	boolean isValid(String value);	
	void onMessage(String msg);
}
