/*
 * Holds one place and the settings used for time calculations, and moves it between storage,
 * geocoding results and the zmanim library's GeoLocation. The LocationHelper constructor builds an
 * automatic record from a device fix and its reverse-geocoded addresses. readFields loads either a
 * synced JsonStore row or a local row, and each kind uses its own key names. readFromJson fills a
 * record from a geocoding result, and writeFields always writes the local key names. toGeoLocation
 * converts the stored coordinates and returns null until both latitude and longitude are set.
 */
package com.zenrirex.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.zenrirex.model.BaseModel;
import com.zenrirex.model.DataReader;
import com.zenrirex.model.DataWriter;
import com.zenrirex.model.JsonStore;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.util.Flags;
import com.zenrirex.util.Logger;
import com.zenrirex.util.MathUtils;
import com.zenrirex.siddurlib.R;
import com.zenrirex.siddurlib.SettingsUtils;

import com.kosherjava.zmanim.util.GeoLocation;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Fields are boxed so that null can mean "not known"; toGeoLocation and hasCoordinates treat a
 * null latitude or longitude as having no coordinates.
 */
public class LocationRecord
    extends BaseModel
    implements UriRecordStore.Storable
{
    /**
     * Local storage key, read and written as "_id"; getId and setId expose it to the record store.
     */
    public Integer recordId;
    public Integer sortOrder;
    public String name;
    public String country;
    public String zip;
    public String city;
    public String state;
    public String timeZone;
    public Double latitude;
    public Double longitude;
    public Double elevation;
    /**
     * The LocationHelper constructor sets this to true, while readFromJson and the JsonStore
     * branch of readFields set it to false.
     */
    public Boolean isAuto;
    public Integer candleLightingOffset;
    public Boolean inIsrael;
    public Boolean canEdit;
    /**
     * Read from "id" in the synced JsonStore and from "GUID" locally; the LocationHelper
     * constructor and readFromJson leave it null.
     */
    public String guid;
    public String dateModified;
    public Boolean isDeleted;
    public Boolean syncStatus;

    @Override
    public Integer getId()
    {
        return recordId;
    }

    @Override
    public void setId(Integer id)
    {
        recordId = id;
    }

    public LocationRecord()
    {
    }

    /**
     * Builds the record from whatever LocationHelper has found so far. When there is an address,
     * the name comes from the first one. Otherwise a string resource is chosen: a fix in SUCCESS
     * state gives current location, a fix in any other state gives last known location, no fix
     * while SEARCHING gives searching, and anything else gives no location found.
     */
    public LocationRecord(Context context, LocationHelper locationHelper)
    {
        Location androidLocation = locationHelper.getLocation();
        List<Address> addresses = locationHelper.getAddresses();
        LocationHelper.SearchState searchState = locationHelper.getState();

        if (addresses != null && addresses.size() > 0)
        {
            this.name = LocationHelper.formatAddress(addresses.get(0));
            this.country = addresses.get(0).getCountryCode();
            this.zip = addresses.get(0).getPostalCode();
            // inIsrael stays null when the first address has no country code; only the other
            // branches set it to false.
            if (addresses.get(0).getCountryCode() != null)
            {
                this.inIsrael = addresses.get(0).getCountryCode().equals("IL");
            }
        }
        else if (androidLocation != null)
        {
            if (searchState == LocationHelper.SearchState.SUCCESS)
            {
                this.name = context.getString(R.string.current_location);
            }
            else
            {
                this.name = context.getString(R.string.last_known_location);
            }
            this.country = null;
            this.zip = null;
            this.inIsrael = false;
        }
        else if (searchState == LocationHelper.SearchState.SEARCHING)
        {
            this.name = context.getString(R.string.searching_for_location);
            this.country = null;
            this.zip = null;
            this.inIsrael = false;
        }
        else
        {
            this.name = context.getString(R.string.no_location_found);
            this.country = null;
            this.zip = null;
            this.inIsrael = false;
        }

        this.city = null;
        this.state = null;

        // Coordinates come only from the fix and never from an address, so a record with addresses
        // but no fix has a name while hasCoordinates returns false.
        if (androidLocation != null)
        {
            this.elevation = androidLocation.getAltitude();
            this.latitude = androidLocation.getLatitude();
            this.longitude = androidLocation.getLongitude();
        }
        else
        {
            this.elevation = null;
            this.latitude = null;
            this.longitude = null;
        }

        this.candleLightingOffset = SettingsUtils.getCandleLightingOffset(context);
        // Stores the device's current default zone rather than a zone looked up for the
        // coordinates.
        this.timeZone = Calendar.getInstance().getTimeZone().getID();
        this.isAuto = true;

        this.canEdit = false;
        this.guid = null;
        this.dateModified = null;
        this.isDeleted = false;
        this.syncStatus = false;
    }

    /**
     * Picks the key set by reader type. A JsonStore holds synced rows with snake_case keys and "Y"
     * flags. Any other reader holds local rows using the same keys that writeFields produces.
     */
    @Override
    protected void readFields(DataReader reader)
    {
        super.readFields(reader);

        if (reader instanceof JsonStore)
        {
            this.name = reader.getString("name");
            this.elevation = reader.getDouble("altitude");
            this.timeZone = reader.getString("time_zone");
            this.latitude = reader.getDouble("latitude");
            this.longitude = reader.getDouble("longitude");
            // Only a value equal to "Y" counts as true, as tested by Flags.equalsNullSafe; the
            // same rule applies to is_deleted below.
            this.inIsrael = Flags.equalsNullSafe(reader.getString("in_israel"), "Y");
            this.candleLightingOffset = reader.getInteger("candle_lighting_offset");

            // This branch sets no recordId, sortOrder, city, state, zip or country, so those keep
            // whatever values they already had.
            this.isAuto = false;
            this.canEdit = true;
            this.guid = reader.getString("id");
            this.dateModified = reader.getString("date_modified");
            this.isDeleted = Flags.equalsNullSafe(reader.getString("is_deleted"), "Y");
            this.syncStatus = false;
        }
        else
        {
            this.recordId = reader.getInteger("_id");
            this.name = reader.getString("name");
            this.city = reader.getString("city");
            this.state = reader.getString("state");
            this.zip = reader.getString("zip");
            this.country = reader.getString("country");
            this.elevation = reader.getDouble("elevation");
            this.timeZone = reader.getString("timeZone");
            this.latitude = reader.getDouble("latitude");
            this.longitude = reader.getDouble("longitude");
            // Missing flags fall back to defaults: canEdit defaults to true and every other flag
            // to false.
            this.inIsrael = reader.getBooleanOr("inIsrael", false);
            this.candleLightingOffset = reader.getInteger("candleLightingOffset");
            this.isAuto = reader.getBooleanOr("isAuto", false);
            this.canEdit = reader.getBooleanOr("canEdit", true);
            this.sortOrder = reader.getInteger("sort_order");
            this.guid = reader.getString("GUID");
            this.dateModified = reader.getString("dateModified");
            this.isDeleted = reader.getBooleanOr("isDeleted", false);
            this.syncStatus = reader.getBooleanOr("syncStatus", false);
        }
    }

    /**
     * Fills the record from a geocoding result. A result without a "timezone" object gets no
     * time zone.
     */
    public void readFromJson(JSONObject json)
    {
        // Builds the display name from the place name, admin code, zip and country code

        String name = json.optString("name");
        String adminCode = json.optString("adminCode1");
        String postalCode = json.optString("zip");
        String country = json.optString("countryCode");
        // A missing number becomes 0, so a result without lat and lng gives coordinates 0,0
        // instead of null, and hasCoordinates returns true.
        this.elevation = json.optDouble("elevation", 0);
        this.timeZone = json.optJSONObject("timezone") != null ? json.optJSONObject("timezone").optString("timeZoneId") : null;
        this.latitude = json.optDouble("lat", 0);
        this.longitude = json.optDouble("lng", 0);

        // optString returns an empty string for a missing key, so name is never null here; "West
        // Jerusalem" is renamed before both the name building and the Jerusalem check below.
        if (name.equals("West Jerusalem"))
        {
            name = "Jerusalem";
        }

        // Each non-empty part is appended with one space before it, unless the name is still
        // empty. For example, "Boston", "MA", "02101", "US" gives "Boston MA 02101 US", and
        // "Jerusalem", "", "", "IL" gives "Jerusalem IL".
        this.name = "";
        if (name != null && name.length() > 0)
        {
            if (this.name.length() > 0)
            {
                this.name += " ";
            }
            this.name += name;
        }
        if (adminCode != null && adminCode.length() > 0)
        {
            if (this.name.length() > 0)
            {
                this.name += " ";
            }
            this.name += adminCode;
        }
        if (postalCode != null && postalCode.length() > 0)
        {
            if (this.name.length() > 0)
            {
                this.name += " ";
            }
            this.name += postalCode;
        }
        if (country != null && country.length() > 0)
        {
            if (this.name.length() > 0)
            {
                this.name += " ";
            }
            this.name += country;

            // inIsrael, candleLightingOffset and the Jerusalem elevation are set only when a
            // country code is present. For example, country "IL" with name "Jerusalem" gives
            // offset 40 and elevation 800.0, replacing the result's elevation. Any other country
            // gives 18.
            inIsrael = country.equals("IL");
            if (inIsrael && name != null && name.equals("Jerusalem"))
            {
                candleLightingOffset = 40;
                this.elevation = 800.0;
            }
            else
            {
                this.candleLightingOffset = 18;
            }
        }

        this.isAuto = false;
        this.canEdit = true;
        this.guid = null;
        this.dateModified = null;
        this.isDeleted = false;
        this.syncStatus = false;
    }

    @Override
    protected void writeFields(DataWriter writer)
    {
        // Always writes the local key set, which matches what the non-JsonStore branch of
        // readFields reads back.
        super.writeFields(writer);

        writer.putInteger("_id", this.recordId);
        writer.putString("name", this.name);
        writer.putString("city", this.city);
        writer.putString("state", this.state);
        writer.putString("zip", this.zip);
        writer.putString("country", this.country);
        writer.putDouble("elevation", this.elevation);
        writer.putString("timeZone", this.timeZone);
        writer.putDouble("latitude", this.latitude);
        writer.putDouble("longitude", this.longitude);
        writer.putBoolean("inIsrael", this.inIsrael);
        writer.putInteger("candleLightingOffset", this.candleLightingOffset);
        writer.putBoolean("isAuto", this.isAuto);
        writer.putBoolean("canEdit", this.canEdit);
        writer.putInteger("sort_order", this.sortOrder);
        writer.putString("GUID", this.guid);
        writer.putString("dateModified", this.dateModified);
        writer.putBoolean("isDeleted", this.isDeleted);
        writer.putBoolean("syncStatus", this.syncStatus);
    }

    /**
     * Builds a GeoLocation for time calculations, or returns null when latitude or longitude is
     * missing.
     */
    public GeoLocation toGeoLocation()
    {
        TimeZone zone = null;
        if (this.timeZone != null)
        {
            try
            {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of
                // failing, so the default-zone fallback below is used only when timeZone is null.
                zone = TimeZone.getTimeZone(this.timeZone);
            }
            catch (Exception e)
            {
                Logger.printError(e);
            }
        }
        if (zone == null)
        {
            zone = TimeZone.getDefault();
        }

        GeoLocation geo = null;
        Double latitude = this.latitude;
        Double longitude = this.longitude;
        Double elevation = this.elevation;
        if (latitude != null && longitude != null)
        {
            // A missing or negative elevation becomes 0; for example, a fix reporting -12.0 is
            // treated as 0.0.
            if (elevation == null || elevation < 0)
            {
                elevation = 0.0;
            }

            // Keep the coordinates within their valid ranges
            latitude = MathUtils.clamp(latitude, -90.0, 90.0);
            // Out-of-range values are pinned to the nearest limit; for example, longitude 181.5
            // becomes 180.0 and latitude -95.0 becomes -90.0.
            longitude = MathUtils.clamp(longitude, -180.0, 180.0);
            String name = this.name;
            if (name == null)
            {
                name = "Location";
            }
            geo = new GeoLocation(name, latitude, longitude, elevation, zone);
        }
        return geo;
    }

    /**
     * Uses the same test as toGeoLocation, so true here means toGeoLocation returns a GeoLocation
     * and not null.
     */
    public boolean hasCoordinates()
    {
        return this.latitude != null && this.longitude != null;
    }
}
