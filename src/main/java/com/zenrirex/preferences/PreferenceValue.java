/*
 * Typed wrapper around one key in the app's default SharedPreferences; subclasses supply readValue
 * and writeValue for the concrete type. save and load fetch the preferences from the given Context
 * on every call, so the cached fields set in the constructor are not used for storage.
 */
package com.zenrirex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class PreferenceValue<T> {
    private final String key;
    private SharedPreferences preferences;
    private Context context;
    private PreferenceListener listener;

    protected PreferenceValue(@NonNull String key) {
        this.key = key;

        preferences = null;
        context = null;
        listener = null;
    }

    protected abstract void writeValue(@NonNull SharedPreferences.Editor editor, @NonNull String key, @Nullable T value);

    public final void save(@NonNull Context context, @Nullable T value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        writeValue(editor, key, value);
        // apply changes the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply();
    }

    protected abstract @Nullable
    T readValue(SharedPreferences preferences, @NonNull String key, @Nullable T defValue);

    public final @Nullable
    T load(@NonNull Context context, T defValue) {
        return readValue(PreferenceManager.getDefaultSharedPreferences(context), key, defValue);
    }

    public final @NonNull
    T loadOrDefault(Context context, @NonNull T defaultValue) {
        T ret = load(context, defaultValue);
        // Covers subclasses whose readValue can return null, so callers always get a non-null
        // value.
        return ret != null ? ret : defaultValue;
    }


}
