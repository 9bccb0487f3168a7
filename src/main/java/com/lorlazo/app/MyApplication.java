package com.lorlazo.app;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrirex.app.BaseApplication;
import com.zenrirex.gcm.PushApplication;
import com.zenrirex.gcm.PushHandler;
import com.zenrirex.util.Logger;
import com.lorlazo.app.model.AppConfig;

import org.altbeacon.beacon.b.a_2;

import java.io.IOException;
import java.io.InputStreamReader;

public class MyApplication
  extends BaseApplication
  implements PushApplication
{
  private PushMessageHandler pushHandler;
  private a_2 beaconManager;
  private AppConfig config;

  public static MyApplication getInstance(Context context) {
    return (MyApplication)context.getApplicationContext();
  }

  public static AppConfig getConfig(Context context) {
    return getInstance(context).config;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    this.beaconManager = new a_2(this);
    this.pushHandler = new PushMessageHandler();

    try {
      JsonParser parser = new JsonParser();
      JsonObject obj = parser.parse(new InputStreamReader(getAssets().open("config.json"))).getAsJsonObject();
      this.config = new Gson().fromJson(obj, AppConfig.class);
    }
    catch (IOException ex)
    {
      Logger.reportException(ex, true);
    }
  }

  @Override
  @NonNull
  public PushHandler getPushHandler()
  {
    return this.pushHandler;
  }
}
