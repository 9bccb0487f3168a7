/*
 * Shows the configured place's contact details and a map pinned at its coordinates, all read from
 * mainActivity.config.shul. createView inflates the layout and starts the MapView. restoreState
 * fills the text views only when the view is new, hiding each one that has no data, and on every
 * call asks for the map so it can center it and add a marker. The lifecycle overrides pass each
 * host callback on to the MapView. One shared click listener sends phone, email, website and
 * directions taps to IntentHelper, choosing the action by view id.
 */
package com.lorlazo.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlazo.app1180.R;
import com.zenrirex.app.BaseFragment;
import com.zenrirex.util.Flags;
import com.zenrirex.util.IntentHelper;

public class ContactUsFragment
  extends MainActivityFragment
{
  /**
   * Set in createView; the lifecycle overrides below use it, so they depend on the view having
   * been created first.
   */
  private MapView mapView;
  private TextView nameView;
  private TextView addressView;
  private TextView phoneView;
  private TextView emailView;
  private TextView websiteView;
  private TextView directionsView;

  /**
   * Called only from restoreState and only for a freshly created view, so the ids always come from
   * fragment_contact_us.
   */
  private void bindViews()
  {
    this.nameView = findView(R.id.tvName);
    this.addressView = findView(R.id.tvAddress);
    this.phoneView = findView(R.id.tvPhone);
    this.emailView = findView(R.id.tvEmail);
    this.websiteView = findView(R.id.tvWebSite);
    this.directionsView = findView(R.id.tvDirections);
  }

  @Override
  @NonNull
  public String getScreenName()
  {
    return "FragmentContactUs";
  }

  @Override
  public String getTitle(Context context)
  {
    return context.getString(R.string.contact_us);
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
    this.mapView = rootView.findViewById(R.id.mapView);
    // MapView needs the host's lifecycle calls passed on to it; passing null means no saved map
    // state is restored.
    this.mapView.onCreate(null);
    // Sets up the Maps API so that factories such as CameraUpdateFactory can be used later in the
    // map callback.
    MapsInitializer.initialize(getActivity());
    return rootView;
  }

  @Override
  protected void restoreState(Bundle savedInstanceState, BaseFragment.FragmentArguments arguments)
  {
    super.restoreState(savedInstanceState, arguments);

    // A reused view keeps the text and listeners it already has, so this block is skipped and only
    // the map request below runs again.
    if (!arguments.viewReused) {
      bindViews();

      // A single instance serves all four views and tells them apart by id in onClick.
      View.OnClickListener contactClickListener = new ContactClickListener();
      this.phoneView.setOnClickListener(contactClickListener);
      this.emailView.setOnClickListener(contactClickListener);
      this.websiteView.setOnClickListener(contactClickListener);
      this.directionsView.setOnClickListener(contactClickListener);

      if (TextUtils.isEmpty(this.mainActivity.config.shul.name)) {
        this.nameView.setVisibility(View.GONE);
      } else {
        this.nameView.setText(this.mainActivity.config.shul.name);
      }

      // The address is built one line at a time; if address1 is empty but address2 is set, the
      // result starts with a newline.
      String address = "";

      if (!TextUtils.isEmpty(this.mainActivity.config.shul.address1)) {
        address = address + this.mainActivity.config.shul.address1;
      }

      if (!TextUtils.isEmpty(this.mainActivity.config.shul.address2)) {
        address = address + "\n" + this.mainActivity.config.shul.address2;
      }

      // These are null checks only, so empty strings still produce a line; country is appended
      // only when it is also non-null. Example: city "Leeds", state "WY", zip "LS1", country "GBR"
      // gives "Leeds, WY LS1 UK".
      if ((this.mainActivity.config.shul.city != null) && (this.mainActivity.config.shul.state != null) && (this.mainActivity.config.shul.zip != null) && (this.mainActivity.config.shul.country != null))
      {
        String countryName;
        // Only the code "GBR" is swapped for "UK"; any other country value is shown exactly as
        // stored.
        if (Flags.equalsNullSafe(this.mainActivity.config.shul.country, "GBR"))
        {
          countryName = "UK";
        }
        else {
          countryName = this.mainActivity.config.shul.country;
        }

        address = address + "\n" + this.mainActivity.config.shul.city + ", " + this.mainActivity.config.shul.state + " " + this.mainActivity.config.shul.zip + " " + countryName;
      }
      else if ((this.mainActivity.config.shul.city != null) && (this.mainActivity.config.shul.state != null) && (this.mainActivity.config.shul.zip != null))
      {
        // Without a country the line ends at the zip; if city, state or zip is null, no city line
        // is added at all.
        address = address + "\n" + this.mainActivity.config.shul.city + ", " + this.mainActivity.config.shul.state + " " + this.mainActivity.config.shul.zip;
      }

      // Hidden only when no part contributed, for example when both address lines are empty and
      // city, state or zip is null.
      if (TextUtils.isEmpty(address))
        this.addressView.setVisibility(View.GONE);
      else {
        this.addressView.setText(address);
      }

      // Phone, email and website each keep their click listener, but a GONE view receives no taps.
      if (TextUtils.isEmpty(this.mainActivity.config.shul.phone))
        this.phoneView.setVisibility(View.GONE);
      else {
        this.phoneView.setText(this.mainActivity.config.shul.phone);
      }

      if (TextUtils.isEmpty(this.mainActivity.config.shul.email))
        this.emailView.setVisibility(View.GONE);
      else {
        this.emailView.setText(this.mainActivity.config.shul.email);
      }

      if (TextUtils.isEmpty(this.mainActivity.config.shul.website))
        this.websiteView.setVisibility(View.GONE);
      else {
        this.websiteView.setText(this.mainActivity.config.shul.website);
      }

    }

    // This runs on every restoreState, including for a reused view; the callback fires once the
    // map is ready.
    this.mapView.getMapAsync(new OnMapReadyCallback()
    {
      @Override
      public void onMapReady(GoogleMap googleMap)
      {
        // The button appears only when the my-location layer below is turned on.
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        // Either fine or coarse permission is enough; setMyLocationEnabled throws a
        // SecurityException when neither has been granted.
        if ((ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
          googleMap.setMyLocationEnabled(true);
        }

        // Coordinates are stored as strings; a null value or non-numeric text makes this throw
        // inside the callback, before the camera moves.
        double latitude = Double.parseDouble(mainActivity.config.shul.latitude);
        double longitude = Double.parseDouble(mainActivity.config.shul.longitude);
        LatLng shulLocation = new LatLng(latitude, longitude);
        // Centers the map on the coordinates at zoom level 12 and animates the move instead of
        // jumping.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(shulLocation, 12.0F);
        googleMap.animateCamera(center);

        MarkerOptions shulMarker = new MarkerOptions().position(shulLocation).title(mainActivity.config.shul.name);
        googleMap.addMarker(shulMarker);
      }
    });
  }

  @Override
  public void onResume()
  {
    // The MapView is resumed before the fragment and paused after it, so it is active for the
    // whole time the fragment is resumed.
    this.mapView.onResume();
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    this.mapView.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Lets the MapView release its own resources when the fragment is destroyed.
    this.mapView.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    this.mapView.onLowMemory();
  }

  private class ContactClickListener
    implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // Any other id does nothing; the directions case has no break, but it is the last case, so
      // nothing else runs after it.
      switch (v.getId()) {
        case R.id.tvPhone:
          IntentHelper.dialNumber(mainActivity, mainActivity.config.shul.phone);
          break;
        case R.id.tvEmail:
          // The address goes in as a one-element recipient array, followed by the place name and
          // an empty string.
          IntentHelper.sendEmail(mainActivity, new String[] { mainActivity.config.shul.email }, mainActivity.config.shul.name, "");
          break;
        case R.id.tvWebSite:
          IntentHelper.openUrl(mainActivity, mainActivity.config.shul.website);
          break;
        case R.id.tvDirections:
          // Directions use the coordinate strings and the name unchanged, with null as the last
          // argument.
          IntentHelper.openMap(mainActivity, mainActivity.config.shul.latitude, mainActivity.config.shul.longitude, mainActivity.config.shul.name, null);
      }
    }
  }
}
