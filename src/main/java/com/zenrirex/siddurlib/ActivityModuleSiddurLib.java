/*
 * Connects one activity to a location controller and an optional Facebook module, and decides
 * whether siddur screens use a saved location row or the live device location. The constructor
 * sets itself on the controller as both request modifier and callback, stores a server base URL
 * when one is given, and then reads the saved location id. Calling saveLocationId writes a new id
 * and reloads it. While no fixed location is saved, each location update refreshes the attached
 * BaseFragment instances; the update then goes to the outer listener. The fragment hook methods do
 * nothing in this class.
 */
package com.zenrirex.siddurlib;

import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.location.LocationRequest;
import com.zenrirex.app.ActivityContext;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.location.ActivityModuleLocation;
import com.zenrirex.location.LocationHelper;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.siddurlib.db.SiddurTable;
import com.zenrirex.siddurlib.sync.ServerSync;
import com.zenrirex.util.StreamUtils;

import java.util.List;

public class ActivityModuleSiddurLib extends ActivityModule implements LocationHelper.LocationCallback, LocationHelper.LocationRequestModifier {
	
	/**
	 * Owns the LocationHelper that getLocationHelper returns; every location call in this class
	 * goes through it.
	 */
	private final ActivityModuleLocation locationModule;
	/**
	 * Handed unchanged to requestPermissions in refreshLocation.
	 */
	private final int requestCode;
	private final LocationHelper.LocationCallback listener;
	/**
	 * Read by modifyRequest for each request; nothing here changes it after construction.
	 */
	private boolean highAccuracy;
	/**
	 * The saved row read by loadLocation, or null when no row matched the stored id.
	 */
	private LocationRecord currentLocation;
	/**
	 * Null when the app id passed in was null or empty.
	 */
	private final ActivityModuleFacebook facebookModule;
	public ActivityModuleSiddurLib(ActivityContext context, Bundle savedInstanceState, String baseUrl, boolean reverseGeocode, boolean higherAccuracy, boolean requireAltitude, int locationRequestCode, String facebookModuleAppId, LocationHelper.LocationCallback listener) {
		
		super(context);
		this.requestCode = locationRequestCode;
		this.listener = listener;
		this.highAccuracy = higherAccuracy;
		locationModule = new ActivityModuleLocation(context);
		// From here on the controller calls modifyRequest and onLocation on this module; onDestroy
		// removes the callback again.
		locationModule.getLocationController()
				.setReverseGeocode(reverseGeocode)
				.setRequireAltitude(requireAltitude).setRequestModifier(this).setCallback(this);

		if (!TextUtils.isEmpty(facebookModuleAppId)) {
			facebookModule = new ActivityModuleFacebook(context, savedInstanceState, facebookModuleAppId);
		}
		else {
			facebookModule = null;
		}

		// With null, ServerSync keeps whatever base URL it already had.
		if (baseUrl != null) {
			ServerSync.setBaseUrl(baseUrl);
		}
		// Loads the saved location now, so needsRefresh and getLocation give the right answer
		// before any update arrives.
		loadLocation();
	}

	public ActivityModuleFacebook getFacebookModule() {
		return facebookModule;
	}

	@Override
	public void onLocation(Location location, List<Address> addresses, LocationHelper.SearchState state, boolean reverseGeocode) {
		
		// only an automatic (or missing) saved location follows the device location
		if (needsRefresh() && getActivity() != null) {
			// Only attached siddur fragments are told to refresh; the outer listener below is called
			// on every update either way.
			List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment instanceof BaseFragment && !fragment.isDetached()) {
						((BaseFragment)fragment).refreshGpsStatus();
					}
				}
			}
		}
		
		if (this.listener != null) {
			this.listener.onLocation(location, addresses, state, reverseGeocode);
		}
		
	}
	
	public void saveLocationId(int locationId) {
		// apply updates the in-memory preferences at once, so the loadLocation call below already
		// reads the new id.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("PREF_KEY_LOCID", locationId).apply();
		loadLocation();
	}
	
	void loadLocation() {
		
		// With no saved id the default 0 is queried; if no row matches, currentLocation stays null
		// and the device location is used.
		int locId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("PREF_KEY_LOCID", 0);
		// Cleared first, so an id with no row in the table leaves no stale record from an earlier
		// load.
		currentLocation = null;		
		String[] args = new String[] { Integer.toString(locId) };
		Cursor c = getContext().getContentResolver().query(SiddurTable.rb_location.getUri(), null, "_id = ?", args, null);
		// Only the first matching row is used.
		if (c != null && c.moveToFirst()) {
			currentLocation = LocationRecord.fromCursor(LocationRecord.class, c);
		}
		StreamUtils.closeQuietly(c);

	}
	
	/**
	 * True both when nothing is saved and when the saved row is flagged isAuto.
	 */
	private boolean needsRefresh() {
		return (currentLocation == null || currentLocation.isAuto);
	}
	
	public LocationRecord getLocation() {
		if (needsRefresh()) {
			// Builds a new record from the controller's current state on each call instead of
			// caching one.
			return new LocationRecord(getContext(), locationModule.getLocationController());
		}
		return currentLocation;
	}

	/**
	 * The fragment hooks below do nothing here.
	 */
	protected void onFragmentCreated(BaseFragment fragment, Bundle savedInstanceState, BaseFragment.FragmentArguments args) {}

	public void onFragmentResumed(BaseFragment fragment) {}
	
	public void onLocationLoaded(LocationRecord location) {}
	
	public void onFragmentDestroyed(BaseFragment fragment) {}
	
	public void onFragmentCreateOptionsMenu(BaseFragment fragment, Menu menu, MenuInflater inflater) {}

	/**
	 * Returning false leaves the menu item unhandled.
	 */
	public boolean onFragmentOptionsItemSelected(BaseFragment fragment, MenuItem item) {return false;	}
	
	public LocationHelper getLocationHelper() {
		return locationModule.getLocationController();
	}
	
	@Override
	public void onDestroy() {
		// Clears the callback before teardown, so the controller stops calling onLocation on this
		// module once it is destroyed.
		getLocationHelper().setCallback(null);
		super.onDestroy();
	}

	public void refreshLocation() {
		// With no activity attached, the call does nothing.
		if (getActivity() != null) {
			getLocationHelper().requestPermissions(getActivity(), requestCode);
		}
	}
	
	@Override
	public LocationRequest modifyRequest(LocationRequest request) {
		if (highAccuracy) {
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
		else {
			request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		}
		return request;
	}
	
	public List<Address> getAddresses() {
		return getLocationHelper().getAddresses();
	}
	
	public LocationHelper.SearchState getLocationStatus() {
		return getLocationHelper().getState();
	}

	public void stopLocating() {
		getLocationHelper().restart();
	}
	
	public LocationRecord createLocationInfo() {
		// Same record that getLocation builds, but made even when a fixed location is saved.
		return new LocationRecord(getContext(), locationModule.getLocationController());
	}
}
