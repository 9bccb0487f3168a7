/*
 * Integer preference in which a null value is written as 0 and a null default reads as 0.
 */
package com.zenrirex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class IntPreference extends PreferenceValue<Integer> {

    public IntPreference(String key) {
        super(key);
    }

    public int loadVersion(Context context) {
        // A missing key reads as 0, which UpgradingApplication treats as "no version stored yet".
        return loadOrDefault(context, 0);
    }

    @Override
    public void writeValue(@NonNull SharedPreferences.Editor editor, @NonNull String key, @Nullable Integer value) {
        editor.putInt(key, value == null ? 0 : value);
    }

    @Override
    protected @Nullable
    Integer readValue(SharedPreferences preferences, @NonNull String key, @Nullable Integer defValue) {
        return preferences.getInt(key, defValue == null ? 0 : defValue);
    }
}
