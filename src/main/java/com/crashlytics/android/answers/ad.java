package com.crashlytics.android.answers;

import io.fabric.sdk.android.services.events.FileRollOverManager;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

/**
 * Adds event recording and settings updates on top of file roll-over handling.
 */
interface ad
        extends FileRollOverManager
{
    void a();

    void a(SessionEvent.Builder eventBuilder);

    void a(AnalyticsSettingsData settingsData, String value);

    void b();
}
