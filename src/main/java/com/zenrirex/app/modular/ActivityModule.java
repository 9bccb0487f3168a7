package com.zenrirex.app.modular;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A piece of activity behaviour that receives the activity's menu, life-cycle and result calls.
 * A module built with an activity registers itself with it.
 */
public abstract class ActivityModule {
    private ModularActivity activity;

    public ActivityModule(ModularActivity activity) {
        this.activity = activity;
        if (activity != null) {
            activity.addModule(this);
        }
    }

    public ModularActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    void attach(ModularActivity activity) {
        this.activity = activity;
    }

    public void onCreateOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void saveState(Bundle outState) {
    }
}
