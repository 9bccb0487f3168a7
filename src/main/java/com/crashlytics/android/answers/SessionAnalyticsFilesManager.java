package com.crashlytics.android.answers;

import android.content.Context;

import io.fabric.sdk.android.services.common.CurrentTimeProvider;
import io.fabric.sdk.android.services.events.EventsFilesManager;
import io.fabric.sdk.android.services.events.EventsStorage;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

import java.io.IOException;
import java.util.UUID;

class SessionAnalyticsFilesManager extends EventsFilesManager<SessionEvent>
{
    private AnalyticsSettingsData g;

  SessionAnalyticsFilesManager(Context context, SessionEventTransform transform, CurrentTimeProvider currentTimeProvider, EventsStorage eventsStorage)
      throws IOException
  {
    // The 100 is handed to the base class as a fixed limit for this manager.
    super(context, transform, currentTimeProvider, eventsStorage, 100);
  }

  @Override
  protected String a() {
    // Each name gets a random UUID, so two files made within the same time value still differ.
    return "sa" + "_" + UUID.randomUUID().toString() + "_" + c.a() + ".tap";
  }

  // When settings are present they take precedence over the base limits.
  @Override
  protected int b() {
    // Null until settings arrive through a(AnalyticsSettingsData); until then the base limit
    // applies.
    return this.g == null ? super.b() : this.g.e;
  }

  @Override
  protected int c() {
    return this.g == null ? super.c() : this.g.c;
  }

  /**
   * Replaces any earlier settings; passing null restores the base limits.
   */
  void a(AnalyticsSettingsData settingsData) {
    this.g = settingsData;
  }
}
