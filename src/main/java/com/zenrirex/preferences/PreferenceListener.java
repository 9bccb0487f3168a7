/*
 * Declares no members; PreferenceValue only keeps a field of this type, set to null.
 */
package com.zenrirex.preferences;

public abstract class PreferenceListener {
}
