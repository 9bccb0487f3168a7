/*
 * Finds locations to add, from a typed query or from the module's current device addresses, and
 * sends a picked result to LocationEditFragment as a bundle under "loc". The search action on the
 * text box and the GPS button both end in searchLocations. That method hides the keyboard, shows
 * the progress bar and hands the address strings, with the device country and language, to
 * GeonamesSearch. Its callback fills the results adapter or shows a no-results message.
 * refreshGpsStatus sets the GPS button icon from the module's location status.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrirex.location.LocationHelper;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.sync.GeonamesSearch;
import com.zenrirex.util.Logger;
import com.zenrirex.util.UiUtils;

import java.util.List;
import java.util.Locale;

public class LocationSearchFragment extends BaseFragment {
	private ImageView gpsButton;
	private ProgressBar gpsProgress;
	private EditText searchEdit;
	private ListView resultsList;
	private ProgressBar listProgress;
	private TextView emptyText;
	private LocationResultsAdapter resultsAdapter;

	@NonNull
	@Override
	public String getScreenName() {
		return "SiddurLib - Find Location";
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.find_location);
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location_search, container, false);
	}
	
	@Override
	protected void restoreState(Bundle savedInstanceState,
			FragmentArguments argument) {
		super.restoreState(savedInstanceState, argument);
		
		setScreenInfo(true, "Find Location");
		
		gpsButton = findView(R.id.siddurlib_btn_gps);
		gpsProgress = findView(R.id.siddurlib_progress_gps);
		searchEdit = findView(R.id.siddurlib_editText_location);
		resultsList = findView(R.id.siddurlib_listView1);
		listProgress = findView(R.id.siddurlib_progress_list);
		emptyText = findView(R.id.siddurlib_tv_noResults);

		// Views that are reused keep their listeners and adapter, so setup runs only for a fresh
		// view.
		if (!argument.viewReused) {
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(R.string.location_search_instructions);

			resultsAdapter = new LocationResultsAdapter();
			resultsList.setAdapter(resultsAdapter);
			resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					LocationRecord loc = (LocationRecord) parent.getItemAtPosition(position);
					
					Bundle b = new Bundle();
					b.putBundle("loc", loc.toBundle());
					navigateTo(LocationEditFragment.class, b);
				}
			});

			gpsButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					requestGpsLocation();
				}
			});

			searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;

					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						searchLocations(new String[] { searchEdit.getText().toString() });
						handled = true;
					}

					return handled;
				}
			});

			// View.post defers focus and the keyboard request until the view is attached and the
			// current layout pass is done.
			searchEdit.post(new Runnable() {
				@Override
				public void run() {
					searchEdit.requestFocus();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}

		// Runs on every restore so the icon matches the current location status.
		refreshGpsStatus();
	}

	@Override
	public void refreshGpsStatus() {
		super.refreshGpsStatus();
		if (getModule() != null) {
			// FAILED and STOPPED share the off icon; any other status leaves the icon as it is.
			switch (getModule().getLocationStatus()) {
				case FAILED:
					gpsButton.setImageResource(R.drawable.ic_action_gps_off);
					break;
				case STOPPED:
					gpsButton.setImageResource(R.drawable.ic_action_gps_off);
					break;
				case SEARCHING:
					gpsButton.setImageResource(R.drawable.ic_action_gps_not_fixed);
				    break;
				case SUCCESS:
					gpsButton.setImageResource(R.drawable.ic_action_gps_fixed);
					break;
			}
		}
	}

	private class LocationResultsAdapter extends BaseAdapter {
		/**
		 * Null until the first search; getCount treats null as an empty list.
		 */
		private List<LocationRecord> locations;

		@Override
		public Object getItem(int position) {
			return getLocation(position);
		}

		public void setLocations(List<LocationRecord> results) {
			this.locations = results;
			this.notifyDataSetChanged();
		}
		
		public LocationRecord getLocation(int position) {
			return locations.get(position);
		}

		@Override
		public int getCount() {
			return locations == null ? 0 : locations.size();
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are just positions, since results carry no other stable key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResultViewHolder holder = null;

			// Recycled rows keep their holder in the tag, so the name view is looked up once per
			// row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_list_location, parent, false);
			}

			if (convertView.getTag() == null) {
				holder = new ResultViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ResultViewHolder) convertView.getTag();
			}

			LocationRecord item = getLocation(position);

			if (holder == null || holder.nameText == null || item == null) {
				Logger.debug("DEBUG", "qua?");
			}

			holder.nameText.setText(item.name);

			return convertView;
		}

		private class ResultViewHolder {
			private View rootView;
			private TextView nameText;

			public ResultViewHolder(View rootView) {
				this.rootView = rootView;
				nameText = (TextView) findViewById(R.id.siddurlib_textView1);
			}

			public View findViewById(int id) {
				return rootView.findViewById(id);
			}
		}
	}

	private void searchLocations(String[] addresses) {
		UiUtils.hideKeyboard(activity);
		resultsList.setVisibility(View.GONE);
		listProgress.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.INVISIBLE);

		// The device locale's country and language go to the search along with the addresses.
		final String country = Locale.getDefault().getCountry();
		final String language = Locale.getDefault().getLanguage();

		listProgress.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);

		GeonamesSearch.searchGeonames(addresses, country, language,
			new GeonamesSearch.SearchCallback<List<LocationRecord>>() {
				@Override
				public void onResults(List<LocationRecord> locations) {
					resultsAdapter.setLocations(locations);
					resultsList.setVisibility(View.VISIBLE);
					listProgress.setVisibility(View.GONE);
				}
	
				@Override
				public void onNoResults() {
					// Passing null empties the list, because getCount then returns 0.
					resultsAdapter.setLocations(null);
					resultsList.setVisibility(View.GONE);
					listProgress.setVisibility(View.GONE);
					emptyText.setText(R.string.no_results);
					emptyText.setVisibility(View.VISIBLE);
				}
			});
	}

	private void requestGpsLocation() {
		// Without a module there are no addresses to search, as in refreshGpsStatus.
		if (getModule() == null) {
			return;
		}
		// With no addresses the icon shows off, and a location refresh is requested only while
		// this screen is visible.
		if (getModule().getAddresses() == null || getModule().getAddresses().isEmpty()) {
			gpsButton.setImageResource(R.drawable.ic_action_gps_off);

			if (isVisible())
				getModule().refreshLocation();
		} else {
			gpsButton.setImageResource(R.drawable.ic_action_gps_fixed);
			// The box shows only the first address, but the search below uses all of them.
			searchEdit.setText(LocationHelper.formatAddress(getModule().getAddresses().get(0)));

			String[] addresses = new String[getModule().getAddresses().size()];
			for (int i = 0; i < addresses.length; i++) {
				String locality = getModule().getAddresses().get(i).getLocality();
				String subLocality = getModule().getAddresses().get(i).getSubLocality();
				String postalCode = getModule().getAddresses().get(i).getPostalCode();
				String countryCode = getModule().getAddresses().get(i).getCountryCode();
				String adminArea = getModule().getAddresses().get(i).getAdminArea();
				// Each query joins the non-null parts in the order sub-locality, locality, admin
				// area, postal code and country code. For example, locality "Springfield" and
				// country "US" with the rest null give " Springfield US", which is then trimmed to
				// "Springfield US".
				addresses[i] = "";
				if (subLocality != null) {
					addresses[i] += " " + subLocality;
				}
				if (locality != null) {
					addresses[i] += " " + locality;
				}
				if (adminArea != null) {
					addresses[i] += " " + adminArea;
				}
				if (postalCode != null) {
					addresses[i] += " " + postalCode;
				}
				if (countryCode != null) {
					addresses[i] += " " + countryCode;
				}
				addresses[i] = addresses[i].trim();
			}

			// All address queries go to one search, and one callback handles the combined result.
			searchLocations(addresses);
		}
	}
}
