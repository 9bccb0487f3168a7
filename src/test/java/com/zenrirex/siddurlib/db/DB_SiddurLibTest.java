/*
 * Exercises the siddurlib content provider through the application's ContentResolver: the schema
 * scripts that create the tables and seed the automatic location row, refused inserts, a provider
 * whose open fails, records saved and read back through UriRecordStore, and the raw SQL and raw
 * query URIs. Each test starts from a new database, so the seeded automatic row has _id 1 and the
 * first saved record gets _id 2.
 */
package com.zenrirex.siddurlib.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.zenrirex.db.BaseContentProvider;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.model.BaseModel;
import com.zenrirex.model.UriRecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The siddurlib provider: schema scripts, table URIs, raw SQL, records saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class DB_SiddurLibTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * No selection, so rows marked deleted are counted too; ordered by sort_order.
     */
    private List<LocationRecord> locations() {
        Cursor c = resolver.query(SiddurTable.rb_location.getUri(), null, null, null, "sort_order");
        List<LocationRecord> list = BaseModel.listFromCursor(LocationRecord.class, c);
        c.close();
        return list;
    }

    @Test
    public void schemaScriptsMakeTheTablesAndTheAutomaticRow() {
        // A table's URI joins the provider authority and the upper-case table name.
        assertEquals("content://com.lorlazo.app1180.siddurlib/RB_LOCATION", SiddurTable.rb_location.getUri().toString());
        List<LocationRecord> rows = locations();
        assertEquals(1, rows.size());
        LocationRecord auto = rows.get(0);
        assertEquals("Automatic", auto.name);
        assertTrue(auto.isAuto);
        assertFalse(auto.canEdit);
        assertFalse(auto.isDeleted);
        // Scripts 2 and 3 ran too: their tables take rows.
        ContentValues v = new ContentValues();
        v.put("firstName", "Sarah");
        // insert returns a URI ending in the new row id; id 1 shows the table exists and was
        // empty.
        assertEquals(1, Long.parseLong(resolver.insert(SiddurTable.misheberach.getUri(), v).getLastPathSegment()));
        v = new ContentValues();
        v.put("hebmonth", 7);
        assertEquals(1, Long.parseLong(resolver.insert(SiddurTable.luach.getUri(), v).getLastPathSegment()));
    }

    /**
     * _id 1 already belongs to the automatic row, so this insert collides and the provider throws
     * SQLException.
     */
    @Test(expected = SQLException.class)
    public void failedInsertThrows() {
        ContentValues v = new ContentValues();
        v.put("_id", 1);
        v.put("name", "Again");
        resolver.insert(SiddurTable.rb_location.getUri(), v);
    }

    /**
     * A provider set up for siddurlib at version 4 cannot open its database, and the first query
     * throws SQLException.
     */
    @Test(expected = SQLException.class)
    public void missingSchemaScriptFailsTheOpen() {
        BaseContentProvider provider = new BaseContentProvider() {};
        provider.init("test.siddurlib", "siddurlib", 4, false);
        // attachInfo runs the provider's onCreate; the database is opened only by the query that
        // follows.
        provider.attachInfo(RuntimeEnvironment.getApplication(), null);
        provider.query(Uri.parse("content://test.siddurlib/RAW_QUERY"), null, "SELECT 1", null, null);
    }

    @Test
    public void recordIsInsertedThenUpdatedAndReadBack() {
        LocationRecord rec = new LocationRecord();
        rec.name = "Lakewood NJ US";
        rec.latitude = 40.09789;
        rec.longitude = -74.21764;
        rec.inIsrael = false;
        rec.candleLightingOffset = 18;
        rec.timeZone = "America/New_York";
        UriRecordStore store = new UriRecordStore(SiddurTable.rb_location.getUri());
        store.save(RuntimeEnvironment.getApplication(), rec);
        // Id 2, because the automatic row holds 1.
        assertEquals(Integer.valueOf(2), rec.recordId);

        rec.name = "Lakewood";
        // recordId is now set, so this save updates the row; the count of 2 checked below confirms
        // no second insert.
        store.save(RuntimeEnvironment.getApplication(), rec);
        LocationRecord back = store.findBy(LocationRecord.class, RuntimeEnvironment.getApplication(), "_id", "2");
        assertEquals("Lakewood", back.name);
        assertEquals(-74.21764, back.longitude, 1e-9);
        assertEquals(Integer.valueOf(18), back.candleLightingOffset);
        assertFalse(back.inIsrael);
        // canEdit was never set yet reads true, so the column's default applies.
        assertTrue(back.canEdit);
        assertEquals(2, locations().size());
    }

    @Test
    public void rawSqlRunsThroughQueryAndRawQueryAnswersACursor() {
        DB_SiddurLib db = DB_SiddurLib.getInstance();
        // The raw SQL URI runs the selection as a statement and answers null instead of a cursor.
        assertNull(resolver.query(db.getRawSqlUri(), null, "UPDATE rb_location SET sort_order = 5 WHERE _id = 1", null, null));
        // The raw query URI binds the arguments and returns a cursor, here showing the update
        // above took effect.
        Cursor c = resolver.query(Uri.parse("content://com.lorlazo.app1180.siddurlib/RAW_QUERY"), null,
                "SELECT sort_order FROM rb_location WHERE name = ?", new String[]{"Automatic"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(5, c.getInt(0));
        c.close();
    }

    /**
     * The raw SQL URI refuses selection arguments with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void rawSqlTakesNoArguments() {
        resolver.query(DB_SiddurLib.getInstance().getRawSqlUri(), null, "DELETE FROM rb_location WHERE _id = ?", new String[]{"1"}, null);
    }

    /**
     * A table name the provider does not know is refused with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRefused() {
        resolver.query(DB_SiddurLib.getInstance().getTableUri("nothere"), null, null, null, null);
    }
}
