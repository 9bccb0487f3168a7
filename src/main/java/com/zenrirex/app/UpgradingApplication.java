/*
 * Initializes AppConfig when the process starts, then compares the stored version code with the
 * current one and runs onUpgrade when they differ and shouldUpgrade agrees. The stored value reads
 * as 0 when missing, so a fresh install also runs onUpgrade.
 */
package com.zenrirex.app;

import android.app.Application;
import com.zenrirex.preferences.IntPreference;

public class UpgradingApplication extends Application {
    private final IntPreference versionPref = new IntPreference("PREF_KEY_RB_APP_VERSION");

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.initialize(this);
        checkAppVersion();
    }

    private void checkAppVersion() {
        int prefsVersion = versionPref.loadVersion(this);
        int currentVersion = AppConfig.versionCode;

        // check for app upgrade
        if (prefsVersion != currentVersion && shouldUpgrade(prefsVersion, currentVersion)) {
            onUpgrade();
        }
    }

    public boolean shouldUpgrade(int oldVersion, int newVersion) {
        return true;
    }

    protected void onUpgrade() {
        // Overrides must call super or the version is never saved, and onUpgrade would then run on
        // every launch.
        versionPref.save(this, AppConfig.versionCode);
    }
}
