package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;
import io.fabric.sdk.android.KitGroup;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Groups Answers, Beta and CrashlyticsCore under one kit, so a single registration brings in all
 * three.
 */
public class Crashlytics
        extends Kit<Void>
        implements KitGroup
{
    public final Answers answers;
    public final Beta beta;
    public final CrashlyticsCore core;
    public final Collection<? extends Kit> kits;

    @Override
    protected Void doInBackground() {
        // This kit does no work of its own on initialization.
        return null;
    }

    public Crashlytics() {
        this(new Answers(), new Beta(), new CrashlyticsCore());
    }

    Crashlytics(Answers answers, Beta beta, CrashlyticsCore core)
    {
        this.answers = answers;
        this.beta = beta;
        this.core = core;
        // The list is fixed in the order Answers, Beta, Core and wrapped read-only, so callers of
        // getKits() cannot add or remove kits.
        this.kits = Collections.unmodifiableCollection(Arrays.asList(new Kit[] { answers, beta, core }));
    }

    @Override
    public String getVersion()
    {
        return "2.9.0.22";
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public Collection<? extends Kit> getKits() {
        return this.kits;
    }

    public static Crashlytics getInstance() {
        // Returns whatever instance Fabric registered for this class, not a new one.
        return Fabric.getKit(Crashlytics.class);
    }
}
