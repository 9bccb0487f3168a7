package com.lorlazo.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlazo.app.model.AppConfig;
import com.lorlazo.app.model.SiteData;
import com.lorlazo.app1180.R;
import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.NavigationOptions;
import com.zenrirex.http.ApiCallbacks;
import com.zenrirex.http.HttpClientBuilder;
import com.zenrirex.modules.ActivityModuleActionBarDrawer;
import com.zenrirex.siddurlib.ActivityModuleSiddurLib;
import com.zenrirex.siddurlib.ProgressListener;
import com.zenrirex.siddurlib.SignInFragment;
import com.zenrirex.siddurlib.LocationListFragment;
import com.zenrirex.siddurlib.ZmanimFragment;
import com.zenrirex.siddurlib.ZmanimPushListFragment;
import com.zenrirex.util.Flags;
import com.zenrirex.util.IntentHelper;
import com.zenrirex.util.Logger;
import com.zenrirex.util.UiUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The launcher: the home screen in the content container, the menu in the left drawer, and the
 * site data that both show. It hosts the siddur screens (zmanim, reminders, account) through
 * their module.
 */
public class MainActivity extends ActivityContext implements ProgressListener {
    private static final String PREF_KEY_SITE_DATA = "PREF_KEY_SITE_DATA";
    private static final int REQUEST_CODE_LOCATION = 1180;

    public AppConfig config;
    public SiteData siteData;
    public final ClickHandler clickHandler = new ClickHandler();
    public ActivityModuleActionBarDrawer drawer;
    public ActivityModuleSiddurLib siddurLib;
    private OkHttpClient client;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = MyApplication.getConfig(this);
        setContentView(R.layout.activity_main);
        setContainerId(R.id.container);
        drawer = new ActivityModuleActionBarDrawer(this, (DrawerLayout) findViewById(R.id.drawerLayout), null, getString(R.string.app_name));
        new com.zenrirex.gcm.ActivityModuleGCM(this);
        // Facebook log in is offered only when config.json gives an app id.
        siddurLib = new ActivityModuleSiddurLib(this, savedInstanceState, config.accountServerUrl, true, false, false,
                REQUEST_CODE_LOCATION, config.facebookAppId, null);

        if (savedInstanceState == null) {
            // The home screen shows the menu button, not the up arrow.
            Bundle args = new Bundle();
            args.putBoolean("ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE", true);
            showFragmentWithOptions(getContainerId(), MainFragment.class, args, new NavigationOptions().setAddToBackStack(false));
            getSupportFragmentManager().beginTransaction().replace(R.id.drawerContainer, new MenuFragment()).commit();
        }
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "MainActivity";
    }

    /**
     * App links open their screen in the content container; web addresses open the browser.
     */
    public void openUrl(String url) {
        if (url == null) {
            return;
        }
        switch (url) {
            case "website":
                IntentHelper.openUrl(this, config.shul.website);
                return;
            case "donate":
                showFragment(getContainerId(), DonateFragment.class, null);
                return;
            case "contact":
                showFragment(getContainerId(), ContactUsFragment.class, null);
                return;
            case "locations":
                showFragment(getContainerId(), LocationListFragment.class, LocationListFragment.newInstance(true, true).getArguments());
                return;
            case "zmanim":
                showFragment(getContainerId(), ZmanimFragment.class, null);
                return;
            case "reminders":
                showFragment(getContainerId(), ZmanimPushListFragment.class, null);
                return;
            case "signin":
                showFragment(getContainerId(), SignInFragment.class, null);
                return;
        }
        if (!canOpenUrl()) {
            return;
        }
        IntentHelper.openUrl(this, url);
    }

    @Override
    public ActivityModuleSiddurLib getModule() {
        return siddurLib;
    }

    /** A "please wait" dialog while a siddur screen waits for the account server. */
    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading && progress == null) {
            progress = ProgressDialog.show(this, null, getString(R.string.please_wait));
        } else if (!isLoading && progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /** The drawer is locked closed while navigation is disabled. */
    @Override
    public void setNavigationEnabled(boolean isEnabled) {
        ((DrawerLayout) findViewById(R.id.drawerLayout)).setDrawerLockMode(isEnabled
                ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** The response's message, or a plain one when there is none (or no response). */
    @Override
    public void showError(ApiCallbacks.ApiResponse response) {
        String message = response != null ? response.getErrorMessage(this) : null;
        UiUtils.showDialog(this, null, message != null ? message : getString(R.string.unknown_error), getString(android.R.string.ok));
    }

    public boolean canOpenUrl() {
        return Flags.isNetworkAvailable(this);
    }

    /** The last site data saved, if any. */
    public void loadCachedData() {
        String cached = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_KEY_SITE_DATA, null);
        if (cached != null) {
            siteData = parseSiteData(cached);
        }
    }

    /**
     * Fetches the site data from the app's server, then runs onData on the main thread. A failed
     * request keeps the data already held, and runs onData only if there is some.
     */
    public void requestData(final Runnable onData) {
        if (client == null) {
            client = new HttpClientBuilder(com.zenrirex.app.AppConfig.userAgent).build(this);
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(config.serverUrl + "site").build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.error("MainActivity", "Site data request failed", e);
                deliver(null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.isSuccessful() && response.body() != null ? response.body().string() : null;
                response.close();
                deliver(body);
            }

            private void deliver(final String body) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SiteData fresh = body != null ? parseSiteData(body) : null;
                        if (fresh != null) {
                            siteData = fresh;
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                    .putString(PREF_KEY_SITE_DATA, body).apply();
                        }
                        if (siteData != null && !isFinishing()) {
                            onData.run();
                        }
                    }
                });
            }
        });
    }

    /** Shows the site data: the drawer menu is rebuilt and the title refreshed. */
    public void applyData() {
        MenuFragment menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.drawerContainer);
        if (menuFragment != null && menuFragment.getView() != null) {
            menuFragment.loadMenu();
        }
        supportInvalidateOptionsMenu();
    }

    private static SiteData parseSiteData(String json) {
        try {
            JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
            SiteData data = new Gson().fromJson(obj, SiteData.class);
            if (data.settings == null) {
                return null;
            }
            data.pagesJson = obj.has("pages") ? obj.get("pages").toString() : null;
            return data;
        } catch (RuntimeException ex) {
            Logger.error("MainActivity", "Unreadable site data", ex);
            return null;
        }
    }

    /** The footer and sponsor taps. */
    class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivPoweredByLorlaZo:
                    openUrl(config.poweredByUrl);
                    break;
                case R.id.tvOtherJewishApps:
                    openUrl(config.otherAppsUrl);
                    break;
                case R.id.tvShareAlt:
                    IntentHelper.shareText(MainActivity.this, getString(R.string.app_name), getString(R.string.app_name) + " " + config.shareUrl);
                    break;
                case R.id.tvSponsor:
                    openUrl("donate");
                    break;
            }
        }
    }
}
