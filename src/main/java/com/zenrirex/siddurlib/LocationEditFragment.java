/*
 * Shows a form for one location, passed in as a bundle under "loc", and writes it back when the
 * done menu item is chosen. restoreState binds the views and fills them from the record.
 * onOptionsItemSelected reads them back, using zero for any number that fails to parse, and saves
 * through a UriRecordStore. A record with no sort order then gets one placed last, the record
 * becomes the module's chosen location, and the list screen is shown. The time zone spinner shows
 * display names while its adapter keeps zone IDs, so a spinner position maps to either one.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrirex.location.LocationRecord;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.SiddurTable;
import com.zenrirex.util.DateFormats;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocationEditFragment extends BaseFragment {
	/**
	 * Record under edit: built from the arguments in restoreState and changed in place on done, so
	 * onOptionsItemSelected relies on restoreState having run first.
	 */
	private LocationRecord location;
	
	private EditText nameEdit;
	private CheckBox inIsraelCheck;
	private EditText latitudeEdit;
	private EditText longitudeEdit;
	private EditText elevationEdit;
	private EditText candleOffsetEdit;
	private Spinner timeZoneSpinner;
	/**
	 * Backed by the zone ID array; getZoneId turns a spinner position back into an ID for saving.
	 */
	private TimeZoneAdapter timeZoneAdapter;
	
	@NonNull
	@Override
	public String getScreenName() {
		return "SiddurLib - Edit Location";
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.edit_location);
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location_edit, container, false);
	}
	
	@Override
	protected void restoreState(Bundle savedInstanceState,
			FragmentArguments argument) {
		super.restoreState(savedInstanceState, argument);
		
		setScreenInfo(true, "Edit Location");
		
		nameEdit = findView(R.id.siddurlib_editText_locName);
		inIsraelCheck = findView(R.id.siddurlib_switch_inIsrael);
		latitudeEdit = findView(R.id.siddurlib_editText_latitude);
		longitudeEdit = findView(R.id.siddurlib_editText_longitude);
		elevationEdit = findView(R.id.siddurlib_editText_elevation);
		candleOffsetEdit = findView(R.id.siddurlib_editText_candleOffset);
		timeZoneSpinner = findView(R.id.siddurlib_spinner_timeZone);

		// populate details
		location = LocationRecord.fromBundle(LocationRecord.class, getArguments().getBundle("loc"));
		// The record's values go into the fields as plain text, so a latitude of 31.5 shows as
		// "31.5".
		nameEdit.setText(location.name);
		latitudeEdit.setText(Double.toString(location.latitude));
		longitudeEdit.setText(Double.toString(location.longitude));
		elevationEdit.setText(Double.toString(location.elevation));
		// A place without a country code has no offset or Israel flag yet.
		candleOffsetEdit.setText(Integer.toString(location.candleLightingOffset != null ? location.candleLightingOffset : 0));
		inIsraelCheck.setChecked(location.inIsrael != null && location.inIsrael);
		
		timeZoneAdapter = new TimeZoneAdapter(activity,		
				android.R.layout.simple_spinner_dropdown_item,
				TimeZone.getAvailableIDs());
		timeZoneSpinner.setAdapter(timeZoneAdapter);
		// ArrayAdapter.getPosition searches the backing ID array, not the display names that
		// getItem returns, so the stored ID finds its row.
		timeZoneSpinner.setSelection(timeZoneAdapter.getPosition(location.timeZone));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.menu_with_done, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_done) {
			location.name = nameEdit.getText().toString();
			// Any parse failure, such as an empty field or "1,5", stores 0 instead of stopping the
			// save, so a blank latitude saves as 0.
			try {
				location.latitude = Double.valueOf(latitudeEdit.getText().toString());
			} catch (Exception e) {
				location.latitude = 0d;
			}
			try {
				location.longitude = Double.valueOf(longitudeEdit.getText().toString());
			} catch (Exception e) {
				location.longitude = 0d;
			}
			try {
				location.elevation = Double.valueOf(elevationEdit.getText().toString());
			} catch (Exception e) {
				location.elevation = 0d;
			}
			try {
				location.candleLightingOffset = Integer.valueOf(candleOffsetEdit.getText().toString());
			} catch (Exception e) {
				location.candleLightingOffset = 0;
			}
			location.inIsrael = inIsraelCheck.isChecked();
			// Reads the zone ID through getZoneId, since getItem on this adapter returns the
			// display name.
			location.timeZone = timeZoneAdapter.getZoneId(timeZoneSpinner.getSelectedItemPosition());
			location.dateModified = DateFormats.localDateTime.format(new Date());
			// Saved before the sort-order update below, which selects the row by
			// location.recordId.
			new UriRecordStore(SiddurTable.rb_location.getUri()).save(activity, location);
			// Only a record with no sort order gets one: max(sort_order)+1 puts it last, so with
			// orders 0 to 4 it gets 5. The statement runs through query on the raw-SQL URI, and
			// notifyChange then tells observers of the location table that it changed.
			if (location.sortOrder == null) {
				String updateQuery = "UPDATE rb_location set sort_order = "
						+ "((SELECT max(sort_order) FROM rb_location)+1) WHERE _id = "
						+ Integer.toString(location.recordId);

				activity.getContentResolver().query(DB_SiddurLib.getInstance().getRawSqlUri(), null, updateQuery, null, null);
				activity.getContentResolver().notifyChange(SiddurTable.rb_location.getUri(), null);
			}
			
			// The saved record becomes the module's current location.
			getModule().saveLocationId(location.recordId);

			// Shows the list screen directly instead of popping back, so a search screen in
			// between is not returned to.
			showFragment(LocationListFragment.class);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Raw ArrayAdapter over zone IDs whose getItem is overridden so the spinner shows readable
	 * names, while super.getItem still yields the ID.
	 */
	private class TimeZoneAdapter extends ArrayAdapter {
		@Override
		public Object getItem(int position) {
			return getZoneDisplayName(position);
		}
		
		public TimeZoneAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
		}
		
		public String getZoneId(int position) {
			return (String) super.getItem(position);
		}

		public String getZoneDisplayName(int position) {
			TimeZone tz = TimeZone.getTimeZone((String) super.getItem(position));
			// The daylight flag is taken for the current moment, so a zone shows its summer name
			// only while daylight time is in effect now, in the device locale.
			return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG, Locale.getDefault());
		}
	}
}
