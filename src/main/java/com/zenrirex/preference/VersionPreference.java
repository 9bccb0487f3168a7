package com.zenrirex.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.zenrirex.app.AppConfig;

/**
 * Simple preference used to report application's version name to user.
 *
 */
public class VersionPreference extends Preference {

    /**
     * Constructor.
     *
     * @param context The Context this is associated with.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    @SuppressWarnings("unused")
    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        // The summary is set on attach rather than in the constructor, so it shows whatever
        // AppConfig.versionName holds at that point.
        setSummary(AppConfig.versionName);
    }

    @Override
    public boolean isSelectable() {
        // This row only displays information, so taps do nothing.
        return false;
    }
}
