/*
 * Application subclass that sets up logging, a beacon background power saver and the push handler
 * at startup, then loads config.json from the assets into an AppConfig with Gson. The config is
 * shared through static getConfig, and getDelegate hands the push handler to the GCM layer.
 * Location and place-search helpers get their service settings from the same config.
 */
package com.lorlazo.app;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrirex.app.UpgradingApplication;
import com.zenrirex.gcm.GcmApplication;
import com.zenrirex.gcm.GcmDelegate;
import com.zenrirex.location.LocationHelper;
import com.zenrirex.siddurlib.sync.GeonamesSearch;
import com.zenrirex.util.Logger;
import com.lorlazo.app.model.AppConfig;

import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

import java.io.IOException;
import java.io.InputStreamReader;

public class MyApplication
  extends UpgradingApplication
  implements GcmApplication
{
  private PushMessageHandler pushHandler;
  private BackgroundPowerSaver backgroundPowerSaver;
  private AppConfig config;

  /**
   * Casts the application context, so any Context of this process leads to the same instance.
   */
  public static MyApplication getInstance(Context context) {
    return (MyApplication)context.getApplicationContext();
  }

  /**
   * Returns null when config.json could not be read in onCreate.
   */
  public static AppConfig getConfig(Context context) {
    return getInstance(context).config;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.init(this, "RiversideCongregation", 2, true);

    this.backgroundPowerSaver = new BackgroundPowerSaver(this);
    this.pushHandler = new PushMessageHandler();

    // try-with-resources closes the reader. Only IOException is caught: it is logged, config stays
    // null and the static service fields are left unset, while a malformed JSON file throws out of
    // onCreate.
    try (InputStreamReader reader = new InputStreamReader(getAssets().open("config.json"))) {
      JsonParser parser = new JsonParser();
      JsonObject obj = parser.parse(reader).getAsJsonObject();
      this.config = new Gson().fromJson(obj, AppConfig.class);
      // The place search and elevation services the location screens call
      GeonamesSearch.searchUrl = config.placesUrl;
      GeonamesSearch.username = config.placesUser;
      LocationHelper.elevationUrl = config.elevationUrl;
    }
    catch (IOException ex)
    {
      Logger.reportException(ex, true);
    }
  }

  @Override
  @NonNull
  public GcmDelegate getDelegate()
  {
    return this.pushHandler;
  }
}
