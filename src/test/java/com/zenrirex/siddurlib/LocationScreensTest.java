/*
 * Drives the running app under Robolectric to check the device location and the location screens:
 * a simulated fix becoming the automatic record, picking, deleting, editing and reordering saved
 * places in the drag-and-drop list, and text search against the place server started before each
 * test. Each test seeds rows with save, then calls startApp, then opens screens through
 * activity.openUrl. Loading runs asynchronously, so the tests wait with waitFor until views reach
 * the expected state. Results are checked three ways: the visible rows, the rows read back from
 * the location table, and the selected id kept in default shared preferences.
 */
package com.zenrirex.siddurlib;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlazo.app.MainActivity;
import com.lorlazo.app1180.R;
import com.zenrirex.location.LocationHelper;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.model.BaseModel;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.siddurlib.db.SiddurTable;
import com.zenrirex.widget.DragNDropListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorlazo.app.AppStart.idle;
import static com.lorlazo.app.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The device location and the location screens in the running app. */
@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {
    /**
     * Set by startApp and kept so a test can move the activity through its lifecycle, as the fix
     * test does with pause.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test so that searches made on the search screen get an answer from the
     * server at StandInServer.PORT.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.start(StandInServer.PORT);
    }

    /**
     * setup() creates, starts and resumes MainActivity; idle then lets posted work run. Tests call
     * this after seeding rows, so the first load of the list already sees them.
     */
    private void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Saves an editable, non-automatic, undeleted record with fixed coordinates and zone, and
     * returns the id the store assigned. sortOrder sets its place among the rows; tests pass 1 and
     * up so the automatic row stays first.
     */
    private static int save(String name, int sortOrder) {
        LocationRecord rec = new LocationRecord();
        rec.name = name;
        rec.latitude = 40.0;
        rec.longitude = -74.0;
        rec.timeZone = "America/New_York";
        rec.sortOrder = sortOrder;
        rec.isAuto = false;
        rec.canEdit = true;
        rec.isDeleted = false;
        // save fills rec.recordId, which is read back as the return value.
        new UriRecordStore(SiddurTable.rb_location.getUri()).save(org.robolectric.RuntimeEnvironment.getApplication(), rec);
        return rec.recordId;
    }

    /** Opens the list from the app's link and waits for its rows. */
    private DragNDropListView openList(final int rows) throws Exception {
        // Goes through the app's link handling, as a user link would, rather than opening the
        // fragment directly.
        activity.openUrl("locations");
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LocationListFragment);
        final DragNDropListView list = activity.findViewById(R.id.siddurlib_dragListView1);
        // The adapter count, the laid-out child count and visibility must all match, because the
        // adapter fills before its child views exist. rows counts the automatic row too.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /**
     * position is a child index, not an adapter position, so it only names the right row while the
     * list is unscrolled.
     */
    private static String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.siddurlib_textView1)).getText().toString();
    }

    private List<LocationRecord> savedLocations() {
        // Only rows not marked deleted, ordered by sort_order, so the result follows the order the
        // list shows.
        Cursor c = activity.getContentResolver().query(SiddurTable.rb_location.getUri(), null, "isDeleted = 0", null, "sort_order");
        List<LocationRecord> list = BaseModel.listFromCursor(LocationRecord.class, c);
        c.close();
        return list;
    }

    /**
     * -1 means no location was ever chosen.
     */
    private static int selectedId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_KEY_LOCID", -1);
    }

    /**
     * A GPS fix must become the automatic location and be kept in preferences, and pausing must
     * end the search.
     */
    @Test
    public void deviceFixBecomesTheAutomaticRecordAndIsSaved() throws Exception {
        // Permissions and the enabled provider must be in place before startup, because the search
        // begins as the activity starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        final ShadowLocationManager locationManager = shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startApp();
        // No Play services here: the fused connection fails and the platform provider takes over.
        waitFor(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        // The fix is sent only once a listener exists; simulateLocation sent earlier would reach
        // no one.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.77);
        fix.setLongitude(35.21);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        // SUCCESS shows the module has accepted the fix, so the reads below see it.
        waitFor(() -> activity.getModule().getLocationStatus() == LocationHelper.SearchState.SUCCESS);

        LocationRecord auto = activity.getModule().getLocation();
        assertTrue(auto.isAuto);
        assertEquals(31.77, auto.latitude, 1e-9);
        assertEquals(activity.getString(R.string.current_location), auto.name);
        // The last fix is stored as a string; only the latitude's presence in it is checked.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("RBActivityHelperLocation_PREF_KEY_LAST_LOC", "").contains("31.77"));
        // Leaving the app stops the search.
        controller.pause();
        // Both the state and the listener set are checked, so the listener must really be removed,
        // not just the state changed.
        assertEquals(LocationHelper.SearchState.STOPPED, activity.getModule().getLocationStatus());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Tapping a saved row must store its id as the selection, make it the module's location and
     * leave the list screen.
     */
    @Test
    public void pickALocation() throws Exception {
        int lakewood = save("Lakewood NJ US", 1);
        startApp();
        // Two rows: the automatic row plus the one saved.
        DragNDropListView list = openList(2);
        assertEquals("Automatic", rowName(list, 0));
        assertEquals("Lakewood NJ US", rowName(list, 1));

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        assertEquals(lakewood, selectedId(activity));
        assertEquals("Lakewood NJ US", activity.getModule().getLocation().name);
        assertFalse(activity.getCurrentFragment() instanceof LocationListFragment);
    }

    /**
     * The automatic row refuses the contextual mode; a saved row opens it, and its delete and edit
     * actions work.
     */
    @Test
    public void editAndDeleteInTheContextualMode() throws Exception {
        save("Lakewood NJ US", 1);
        save("Chicago IL US", 2);
        startApp();
        DragNDropListView list = openList(3);
        LocationListFragment fragment = (LocationListFragment) activity.getCurrentFragment();

        // The automatic row can't be edited: no contextual mode.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        // Position 2 is Chicago (sort order 2). Returning true means the long press was handled
        // and the contextual mode started.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 0));
        // Read through field() by reflection, since the test has no other way to reach the
        // fragment's mode.
        ActionMode mode = field(fragment, "actionMode");
        assertTrue(mode.getMenu().findItem(R.id.menu_edit).isVisible());
        // Deletes Chicago, the row the mode was opened on.
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);
        assertEquals("Lakewood NJ US", rowName(list, 1));
        assertEquals(2, savedLocations().size());
        // After the delete the stored id is 0, not the -1 fallback, so the delete path writes a
        // selection.
        assertEquals(0, selectedId(activity));

        // Lakewood is now at position 1; a fresh long press opens a new mode for it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ActionMode editMode = field(fragment, "actionMode");
        editMode.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LocationEditFragment);
        assertEquals("Lakewood NJ US", ((EditText) activity.findViewById(R.id.siddurlib_editText_locName)).getText().toString());
        // Choosing edit ends the contextual mode and the fragment clears its field.
        assertNull(field(fragment, "actionMode"));
    }

    /**
     * Dragging a row by its handle must write the new order to the table at once.
     */
    @Test
    public void dragARowAndTheOrderIsSaved() throws Exception {
        save("Lakewood NJ US", 1);
        int chicago = save("Chicago IL US", 2);
        startApp();
        final DragNDropListView list = openList(3);

        // Drag Chicago by its handle up onto the first row.
        View handle = list.getChildAt(2).findViewById(R.id.siddurlib_handle);
        // The handle's rectangle is mapped into the list's coordinates, because the touch events
        // are sent to the list, not to the row.
        Rect box = new Rect();
        handle.getDrawingRect(box);
        list.offsetDescendantRectToMyCoords(handle, box);
        int x = box.centerX();
        touch(list, MotionEvent.ACTION_DOWN, x, box.centerY());
        // Once ACTION_DOWN lands on a handle, the dragged row is hidden while a floating copy
        // moves.
        assertEquals(View.INVISIBLE, list.getChildAt(2).getVisibility());
        // Moves in two steps, over row 1 and then row 0, each 5 pixels below the row's top, so the
        // drag passes every slot on the way up.
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(1).getTop() + 5);
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(0).getTop() + 5);
        long now = SystemClock.uptimeMillis();
        // The up event is sent without idle(), so the saved order can be read, and the tap below
        // made, before the list reloads.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, list.getChildAt(0).getTop() + 5, 0));
        // Traced order: Automatic, Lakewood, Chicago before the drag. Chicago goes to the top and
        // the others shift down one, so Lakewood ends third with sort order 2.
        List<LocationRecord> saved = savedLocations();
        assertEquals("Chicago IL US", saved.get(0).name);
        assertEquals("Automatic", saved.get(1).name);
        assertEquals("Lakewood NJ US", saved.get(2).name);
        assertEquals(Integer.valueOf(2), saved.get(2).sortOrder);

        // Before the list reloads, a tap on the first slot picks the row shown there.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(chicago, selectedId(activity));
    }

    /**
     * Sends one event stamped now, returns it to the MotionEvent pool after dispatch, then idles
     * so the list handles it before the next step.
     */
    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Opens the search screen from the list's add item and runs a text search. */
    private LocationSearchFragment search(String text) throws Exception {
        // Only the automatic row exists when the search tests call this.
        openList(1);
        activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        idle();
        LocationSearchFragment fragment = (LocationSearchFragment) activity.getCurrentFragment();
        final TextView empty = activity.findViewById(R.id.siddurlib_tv_noResults);
        // Before any search the empty view shows the instructions text.
        assertEquals(activity.getString(R.string.location_search_instructions), empty.getText().toString());
        EditText field = activity.findViewById(R.id.siddurlib_editText_location);
        field.setText(text);
        // Starts the search as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View progress = activity.findViewById(R.id.siddurlib_progress_list);
        // The search is over once the progress view is gone, whether or not anything was found.
        waitFor(() -> progress.getVisibility() == View.GONE);
        return fragment;
    }

    /**
     * A found place must fill the editor from the server's data. Saving must store the edited
     * record, select it and make it the module's location.
     */
    @Test
    public void textSearchAtThePlaceServerThenEditAndSave() throws Exception {
        startApp();
        search("Jerusalem");
        final ListView results = activity.findViewById(R.id.siddurlib_listView1);
        // A single row is expected, even though the search text matches more than one place.
        waitFor(() -> results.getChildCount() == 1);
        // East Jerusalem (PS) is left out; West Jerusalem is named Jerusalem.
        assertEquals("Jerusalem 06 IL", rowName(results, 0));

        results.performItemClick(results.getChildAt(0), 0, 0);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LocationEditFragment);
        assertEquals("40", ((EditText) activity.findViewById(R.id.siddurlib_editText_candleOffset)).getText().toString());
        assertEquals("800.0", ((EditText) activity.findViewById(R.id.siddurlib_editText_elevation)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.siddurlib_switch_inIsrael)).isChecked());
        Spinner zones = activity.findViewById(R.id.siddurlib_spinner_timeZone);
        // The spinner lists TimeZone.getAvailableIDs in that order, so the selected position is
        // the zone's index in that array.
        assertEquals(java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).indexOf("Asia/Jerusalem"), zones.getSelectedItemPosition());

        ((EditText) activity.findViewById(R.id.siddurlib_editText_locName)).setText("Yerushalayim");
        ((EditText) activity.findViewById(R.id.siddurlib_editText_elevation)).setText("high");
        // The elevation field holds non-numeric text when done is chosen; the saved record then
        // holds 0.0, and saving still succeeds.
        activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LocationListFragment);
        List<LocationRecord> saved = savedLocations();
        // Index 1, just after the automatic row, matching the sort order 1 checked next.
        LocationRecord added = saved.get(1);
        assertEquals("Yerushalayim", added.name);
        assertEquals(Integer.valueOf(1), added.sortOrder);
        assertEquals("Asia/Jerusalem", added.timeZone);
        assertEquals(0.0, added.elevation, 0);
        assertTrue(added.inIsrael);
        // The new record's id becomes the stored selection.
        assertEquals((int) added.recordId, selectedId(activity));
        assertEquals("Yerushalayim", activity.getModule().getLocation().name);
    }

    /**
     * A query with no match shows the no-results text in the empty view and hides the result list.
     */
    @Test
    public void searchWithNoResults() throws Exception {
        startApp();
        search("Atlantis");
        TextView empty = activity.findViewById(R.id.siddurlib_tv_noResults);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.no_results), empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.siddurlib_listView1).getVisibility());
    }

    /**
     * With the activity's siddurLib cleared, tapping the GPS button must neither crash nor leave
     * the search screen.
     */
    @Test
    public void gpsTapWithoutAModuleDoesNothing() throws Exception {
        startApp();
        openList(1);
        activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        idle();
        ActivityModuleSiddurLib module = activity.siddurLib;
        activity.siddurLib = null;
        try {
            activity.findViewById(R.id.siddurlib_btn_gps).performClick();
        } finally {
            // Restored in finally so the activity is whole again even if the click throws.
            activity.siddurLib = module;
        }
        assertTrue(activity.getCurrentFragment() instanceof LocationSearchFragment);
    }

    /**
     * A result lacking a country or a time zone must still be listed and open the editor, with
     * candle offset 0 and the Israel box unchecked.
     */
    @Test
    public void placeWithoutCountryOrTimeZoneIsListedAndEdits() throws Exception {
        startApp();
        search("Dead Sea");
        final ListView results = activity.findViewById(R.id.siddurlib_listView1);
        waitFor(() -> results.getChildCount() == 1);
        results.performItemClick(results.getChildAt(0), 0, 0);
        idle();
        assertEquals("0", ((EditText) activity.findViewById(R.id.siddurlib_editText_candleOffset)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.siddurlib_switch_inIsrael)).isChecked());
    }

    /**
     * Reads a field declared on the object's own class; inherited fields are not found and throw
     * NoSuchFieldException. The cast is unchecked, so a wrong T only fails where the result is
     * used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
