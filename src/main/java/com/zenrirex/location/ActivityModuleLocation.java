package com.zenrirex.location;

import android.content.Intent;

import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.modular.ActivityModule;

/**
 * Owns the activity's LocationHelper and drives it with the activity: the search runs while the
 * activity is in front, and permission and Play services resolution results reach the helper.
 */
public class ActivityModuleLocation extends ActivityModule {
    private final LocationHelper locationController;

    public ActivityModuleLocation(ActivityContext context) {
        super(context);
        // The context is passed as both arguments.
        locationController = new LocationHelper(context, context);
    }

    public LocationHelper getLocationController() {
        return locationController;
    }

    @Override
    public void onResume() {
        // The search runs only while the activity is in front; onPause stops it.
        locationController.startSearch();
    }

    @Override
    public void onPause() {
        locationController.stopSearch();
    }

    @Override
    public void onDestroy() {
        // Stopped again here, so stopSearch may be called twice in a row.
        locationController.stopSearch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        locationController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        locationController.onPermissionResult(requestCode, permissions, grantResults);
    }
}
