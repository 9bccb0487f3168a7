/*
 * Checks that IntPreference under the key last_version reads 0 before anything is stored, returns
 * a saved int, and reads 0 again after null is saved.
 */
package com.zenrirex.preferences;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntPreferenceTest {
    @Test
    public void storesAnIntAndClearsToZero() {
        Context context = RuntimeEnvironment.getApplication();
        IntPreference version = new IntPreference("last_version");
        assertEquals(0, version.loadVersion(context));

        version.save(context, 42);
        assertEquals(42, version.loadVersion(context));

        // Saving null clears the stored value rather than storing a number, so the load falls back
        // to 0.
        version.save(context, null);
        assertEquals(0, version.loadVersion(context));
    }
}
