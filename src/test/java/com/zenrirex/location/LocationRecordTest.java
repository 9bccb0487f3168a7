/*
 * Fills a LocationRecord in code or from JSON, then checks each way it is written and read back.
 * The paths are ContentValues for the store, a Bundle round trip through BaseModel.fromBundle, the
 * sync JSON read by BaseModel.fromJson and written by toJson, and a place-search result read by
 * readFromJson. The tests pin the conversions between formats: Y/N strings and 0/1 numbers become
 * booleans, snake_case keys become field names, missing fields get defaults, and some values are
 * derived from the place data.
 */
package com.zenrirex.location;

import android.content.ContentValues;

import com.zenrirex.model.BaseModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A location record in each store format, and a place-search result read into one. */
@RunWith(RobolectricTestRunner.class)
public class LocationRecordTest {

    /**
     * recordId and elevation stay unset, so the null cases come from the same record as the filled
     * ones.
     */
    private static LocationRecord record() {
        LocationRecord rec = new LocationRecord();
        rec.name = "Toronto 08 CA";
        rec.latitude = 43.70011;
        rec.longitude = -79.4163;
        rec.inIsrael = false;
        rec.canEdit = true;
        rec.candleLightingOffset = 18;
        return rec;
    }

    @Test
    public void contentValuesStoreBooleansAsNumbersAndLeaveOutANullId() {
        ContentValues cv = record().toContentValues(RuntimeEnvironment.getApplication());
        // A null id is left out entirely, while other null fields, such as zip, are written as
        // explicit nulls.
        assertFalse(cv.containsKey("_id"));
        assertEquals(0, (int) cv.getAsInteger("inIsrael"));
        assertEquals(1, (int) cv.getAsInteger("canEdit"));
        assertTrue(cv.containsKey("zip"));
        assertNull(cv.get("zip"));
    }

    @Test
    public void bundleRoundTripKeepsValuesAndNulls() {
        // toBundle followed by fromBundle must bring nulls back as nulls, not as 0 or false.
        LocationRecord back = BaseModel.fromBundle(LocationRecord.class, record().toBundle());
        assertEquals("Toronto 08 CA", back.name);
        assertEquals(-79.4163, back.longitude, 0);
        assertEquals(Integer.valueOf(18), back.candleLightingOffset);
        assertNull(back.recordId);
        assertNull(back.elevation);
        assertFalse(back.inIsrael);
    }

    @Test
    public void jsonIsTheSyncPayload() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"g-1\",\"name\":\"Home\",\"altitude\":35.5,\"time_zone\":\"Europe/Paris\","
                + "\"latitude\":48.85,\"longitude\":2.35,\"in_israel\":\"N\",\"candle_lighting_offset\":18,\"is_deleted\":\"Y\"}");
        LocationRecord rec = BaseModel.fromJson(LocationRecord.class, json);
        assertEquals("g-1", rec.guid);
        assertEquals(35.5, rec.elevation, 0);
        assertEquals("Europe/Paris", rec.timeZone);
        assertFalse(rec.inIsrael);
        // is_deleted "Y" reads as true and in_israel "N" as false.
        assertTrue(rec.isDeleted);
        // The JSON has neither canEdit nor an auto flag, so true and false here are the values the
        // record takes when they are missing.
        assertTrue(rec.canEdit);
        assertFalse(rec.isAuto);
        // Written, JSON takes the store's column names.
        JSONObject out = record().toJson();
        // Output uses the field names, such as candleLightingOffset, not the snake_case keys that
        // were read in.
        assertEquals(18, out.getInt("candleLightingOffset"));
        assertEquals(43.70011, out.getDouble("latitude"), 0);
    }

    @Test
    public void placeSearchResults() throws Exception {
        LocationRecord jerusalem = new LocationRecord();
        jerusalem.readFromJson(new JSONObject("{\"name\":\"West Jerusalem\",\"adminCode1\":\"06\",\"countryCode\":\"IL\",\"lat\":\"31.78\",\"lng\":\"35.22\","
                + "\"elevation\":786,\"timezone\":{\"timeZoneId\":\"Asia/Jerusalem\"}}"));
        // The name "West Jerusalem" becomes "Jerusalem" followed by the admin code and country
        // code. Country IL gives inIsrael true and a 40-minute candle-lighting offset.
        assertEquals("Jerusalem 06 IL", jerusalem.name);
        assertEquals(Integer.valueOf(40), jerusalem.candleLightingOffset);
        // The 786 given in the result comes back as 800.
        assertEquals(800.0, jerusalem.elevation, 0);
        assertTrue(jerusalem.inIsrael);
        assertEquals(31.78, jerusalem.latitude, 0);

        LocationRecord sea = new LocationRecord();
        sea.readFromJson(new JSONObject("{\"name\":\"North Atlantic Ocean\",\"lat\":\"40.0\",\"lng\":\"-40.0\"}"));
        // A result with no country, admin code or time zone keeps its name as given. It leaves the
        // time zone, offset and inIsrael null rather than filling defaults.
        assertEquals("North Atlantic Ocean", sea.name);
        assertNull(sea.timeZone);
        assertNull(sea.candleLightingOffset);
        assertNull(sea.inIsrael);
    }
}
