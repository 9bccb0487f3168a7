/*
 * Screen for creating or editing one zmanim push reminder that is stored on the server. On first
 * creation, restoreState builds the day and offset labels, loads the reminder from the "item"
 * argument bundle or makes a default one, and resolves its location. It then binds the views and
 * calls refreshView, which lists today's zmanim for that location. A picked location comes back
 * from LocationListFragment through onLocationSelected. Done and Delete send requests through
 * ServerSync, showing the ProgressListener loading state until the callback. A successful reply
 * pops this screen.
 */
package com.zenrirex.siddurlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrirex.app.BaseFragment.FragmentArguments;
import com.zenrirex.http.ApiCallbacks;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.siddurlib.db.SiddurTable;
import com.zenrirex.siddurlib.model.ZmanimAlertLocation;
import com.zenrirex.siddurlib.sync.ApiRequest;
import com.zenrirex.siddurlib.sync.ServerSync;
import com.zenrirex.util.Logger;
import com.zenrirex.util.Flags;
import com.zenrirex.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EditZmanimPushFragment extends BaseFragment implements LocationListFragment.OnLocationSelectedListener {
    private LocationRecord location;
    private ZmanimAlertLocation reminder;
    private Spinner zmanimSpinner;
    private TextView daysText;
    private Spinner minsBeforeSpinner;
    private LinearLayout needsLocationLayout;
    private TextView locationText;
    /**
     * Short weekday names indexed 0 = Sunday through 6 = Saturday. The reminder's alertDays string
     * stores these same indexes.
     */
    private String[] dayNames;
    private String[] offsetLabels;

    @SuppressWarnings("SpellCheckingInspection")
    private static final Integer[] MINUTE_OFFSETS = {
            -30,
            -15,
            -5,
            0,
            5,
            15,
            30
    };

    public static EditZmanimPushFragment newInstance() {
        return new EditZmanimPushFragment();
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "SiddurLib - Edit ZmanimPush";
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.edit_reminder);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zmanim_push_edit, container, false);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState, FragmentArguments arguments) {
        super.restoreState(savedInstanceState, arguments);
        setScreenInfo(true, "Edit ZmanimPush");
        // Model state is built only on first creation, and view binding only when the view is not
        // reused. Together these keep the user's edits across retained-view restores.
        if (!arguments.wasResumed) {
            loadDayNames();

            offsetLabels = new String[MINUTE_OFFSETS.length];
            for (int i = 0; i < MINUTE_OFFSETS.length; i++) {
                // For example, -15 uses x_minutes_before with 15, 0 gives "0 minutes before", and
                // 30 uses x_minutes_after with 30.
                int formatRes = MINUTE_OFFSETS[i] <= 0 ? R.string.x_minutes_before : R.string.x_minutes_after;
                offsetLabels[i] = String.format(activity.getString(formatRes), Math.abs(MINUTE_OFFSETS[i]));
            }

            // The null check keeps a reminder that was already built, so the arguments are not
            // re-read over it.
            if (reminder == null && getArguments() != null && getArguments().containsKey("item")) {
                reminder = ZmanimAlertLocation.fromBundle(ZmanimAlertLocation.class, getArguments().getBundle("item"));
                location = findLocation(reminder);
            }

            if (reminder == null) {
                // A new reminder defaults to every day of the week ("0,1,2,3,4,5,6") with no
                // offset.
                reminder = new ZmanimAlertLocation();
                reminder.alertDays = "0,1,2,3,4,5,6";
                reminder.timeOffset = 0;
            }
            if (location == null) {
                // With no stored reminder location, the module's current location is used.
                location = getModule().getLocation();
            }
        }
        if (!arguments.viewReused) {
            initViews();

            FieldClickListener fieldClickListener = new FieldClickListener();

            locationText.setOnClickListener(fieldClickListener);
            daysText.setOnClickListener(fieldClickListener);

            minsBeforeSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.item_simple_spinner, offsetLabels));
            if (reminder != null) {
                // Selects the spinner entry whose offset equals the reminder's timeOffset. If none
                // matches, the spinner keeps its default first position.
                for (int i = 0; i < MINUTE_OFFSETS.length; i++) {
                    if (Flags.equalsNullSafe(MINUTE_OFFSETS[i], reminder.timeOffset)) {
                        minsBeforeSpinner.setSelection(i);
                        break;
                    }
                }
            }
            refreshView();
        }
    }

    private void initViews() {
        locationText = findView(R.id.siddurlib_tv_location);
        needsLocationLayout = findView(R.id.layNeedsLocation);
        zmanimSpinner = findView(R.id.siddurlib_spinner_zmanim);
        daysText = findView(R.id.siddurlib_tv_days);
        minsBeforeSpinner = findView(R.id.siddurlib_spinner_mins_before);
    }

    /**
     * Looks up the reminder's location by GUID in the rb_location table, but only for a positive
     * locationId. If that lookup is skipped or finds nothing, it builds a non-automatic
     * LocationRecord from the name, coordinates and altitude copied into the reminder itself. This
     * lets a reminder show its location even when it is absent from the local table.
     */
    private LocationRecord findLocation(ZmanimAlertLocation reminder) {
        LocationRecord dbLocation = null;
        if (reminder.locationId != null && reminder.locationId > 0) {
            dbLocation = new UriRecordStore(SiddurTable.rb_location.getUri()).findBy(LocationRecord.class, activity, "GUID", Integer.toString(reminder.locationId));
        }
        if (dbLocation == null) {
            dbLocation = new LocationRecord();
            dbLocation.guid = reminder.locationId != null ? Integer.toString(reminder.locationId) : null;
            dbLocation.name = reminder.locationName;
            dbLocation.longitude = reminder.longitude;
            dbLocation.latitude = reminder.latitude;
            dbLocation.isAuto = false;
            dbLocation.elevation = reminder.altitude;
        }
        return dbLocation;
    }

    private void refreshView() {
        // The zmanim, days and offset section is shown only when the location has coordinates,
        // because the zmanim list is computed from them.
        if (location != null && location.hasCoordinates()) {
            needsLocationLayout.setVisibility(View.VISIBLE);
            locationText.setText(location.name);
            daysText.setText(formatDays(reminder.alertDays));

            // The list is rebuilt for today's date at the current location each time. The
            // reminder's zmanimId is then matched against each entry's zmanimKey to restore the
            // selection.
            ArrayList<ZmanimFragment.ZmanimEntry> zmanimEntries = ZmanimFragment.getZmanimList(activity, new Date(), location, false);
            zmanimSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.item_simple_spinner, zmanimEntries));
            if (reminder.zmanimId != null) {
                for (int i = 0; i < zmanimEntries.size(); i++) {
                    if (Flags.equalsNullSafe(zmanimEntries.get(i).zmanimKey, reminder.zmanimId)) {
                        zmanimSpinner.setSelection(i);
                        break;
                    }
                }
            }
        } else {
            needsLocationLayout.setVisibility(View.GONE);
            locationText.setText(R.string.tap_to_select);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A reminder with a rowId already exists on the server, so only then is the delete item
        // offered.
        if (reminder != null && reminder.rowId != null) {
            inflater.inflate(R.menu.menu_with_done_delete, menu);
        } else {
            inflater.inflate(R.menu.menu_with_done, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            saveReminder();
        } else if (item.getItemId() == R.id.menu_delete) {
            deleteReminder();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a multi-choice day picker seeded from getCheckedDays. Changes reach alertDays only on
     * OK, and Cancel discards them.
     */
    @SuppressWarnings("ConstantConditions")
    private void showDaysDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.days);
        builder.setMultiChoiceItems(dayNames, getCheckedDays(), new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean selected) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                SparseBooleanArray checkedItems = dialog.getListView().getCheckedItemPositions();
                int checkedCount = 0;
                for (int j = 0; j < checkedItems.size(); j++) {
                    if (checkedItems.valueAt(j)) {
                        checkedCount++;
                    }
                }
                // At least one day must stay selected
                if (checkedCount == 0) {
                    dialog.getListView().setItemChecked(which, true);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AlertDialog dialog = (AlertDialog) dialogInterface;

                SparseBooleanArray checkedItems = dialog.getListView().getCheckedItemPositions();
                ArrayList<String> values = new ArrayList<>();
                // Rebuilds alertDays from the checked positions. For example, checking Monday and
                // Wednesday gives indexes "1" and "3", joined as "1,3".
                for (int j = 0; j < dayNames.length; j++) {
                    if (checkedItems.get(j)) {
                        values.add(Integer.toString(j));
                    }
                }
                reminder.alertDays = Flags.join(values, ",");
                daysText.setText(formatDays(reminder.alertDays));
            }
        });
        builder.create().show();
    }

    /**
     * Marks day i as checked when its index digit appears anywhere in alertDays. For example,
     * "0,2" checks Sunday and Tuesday.
     */
    public boolean[] getCheckedDays() {
        boolean[] checked = new boolean[dayNames.length];
        for (int i = 0; i < dayNames.length; i++) {
            checked[i] = reminder.alertDays.contains(Integer.toString(i));
        }
        return checked;
    }

    private void saveReminder() {
        // Validation comes first. A location with coordinates is required, and only then are the
        // selected zmanim entry and offset read.
        if (location == null || !location.hasCoordinates()) {
            UiUtils.showDialog(activity, -1, R.string.please_select_location, R.string.dialog_ok);
            return;
        }
        ZmanimFragment.ZmanimEntry zmanimEntry = (ZmanimFragment.ZmanimEntry) zmanimSpinner.getSelectedItem();
        Integer offset = MINUTE_OFFSETS[minsBeforeSpinner.getSelectedItemPosition()];
        if (zmanimEntry == null || offset == null) {
            UiUtils.showDialog(activity, -1, R.string.unknown_error, R.string.dialog_ok);
            return;
        }

        // Loading is shown here and cleared in the callback, whether the request succeeds or
        // fails.
        getProgressListener().setLoading(true);

        ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse> callback = new ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse>() {
            @Override
            public void onResult(ApiRequest.ApiResponse response) {
                getProgressListener().setLoading(false);
                if (response == null || response.hasError()) {
                    getProgressListener().showError(response);
                } else {
                    Toast.makeText(activity, R.string.zmanim_push_saved, Toast.LENGTH_LONG).show();
                    popBackFragment();
                }
            }
        };

        // Sends the zone's short name for today's daylight-time state in the US locale, for
        // example "EDT" for America/New_York in summer. It stays null when the location has no
        // time zone or the lookup throws.
        String timezoneAbbr = null;
        if (location.timeZone != null) {
            try {
                TimeZone timeZone = TimeZone.getTimeZone(location.timeZone);
                timezoneAbbr = timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US);
            } catch (Exception e) {
                Logger.printError(e);
            }
        }

        // A rowId means the reminder already exists, so it is updated. Otherwise it is created
        // with the same fields apart from the rowId.
        if (reminder.rowId != null) {
            ServerSync.updateZmanimPush(activity, reminder.rowId, zmanimEntry.zmanimKey, location.guid,
                    location.latitude, location.longitude, location.elevation, location.name, zmanimEntry.zmanimName, zmanimEntry.hebrewName, offset,
                    timezoneAbbr, reminder.alertDays, false, callback);
        } else {
            ServerSync.createZmanimPush(activity, zmanimEntry.zmanimKey, location.guid,
                    location.latitude, location.longitude, location.elevation, location.name, zmanimEntry.zmanimName, zmanimEntry.hebrewName, offset,
                    timezoneAbbr, reminder.alertDays, callback);
        }
    }

    private void deleteReminder() {
        getProgressListener().setLoading(true);
        ServerSync.deleteZmanimPush(activity, reminder.rowId, new ApiCallbacks.ResponseCallback<ApiRequest.ApiResponse>() {
            @Override
            public void onResult(ApiRequest.ApiResponse response) {
                getProgressListener().setLoading(false);
                if (response == null || response.hasError()) {
                    getProgressListener().showError(response);
                } else {
                    UiUtils.showDialog(activity, -1, R.string.zmanim_push_deleted, R.string.dialog_ok);
                    popBackFragment();
                }
            }
        });
    }

    @Override
    public void onLocationSelected(LocationRecord selectedLocation) {
        // The location is accepted even without coordinates. refreshView then hides the details
        // and saveReminder refuses to save until a usable location is picked.
        this.location = selectedLocation;
        if (!selectedLocation.hasCoordinates()) {
            UiUtils.showDialog(activity, -1, R.string.no_location_found, R.string.dialog_ok);
        }
        refreshView();
    }

    private void loadDayNames() {
        ArrayList<String> days = new ArrayList<>(7);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Calendar.SUNDAY through Calendar.SATURDAY are seven consecutive constants, so index 0 is
        // Sunday. The names use the device locale's short "EEE" form.
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            calendar.set(Calendar.DAY_OF_WEEK, i);
            days.add(format.format(calendar.getTime()));
        }
        dayNames = new String[7];
        dayNames = days.toArray(dayNames);
    }

    /**
     * Lists, in week order, the day names whose index appears in alertDays. For example, "1,3"
     * gives the Monday and Wednesday short names joined with ", ".
     */
    public String formatDays(String alertDays){
        ArrayList<String> days = new ArrayList<>();
        for (int i = 0; i < dayNames.length; i++){
            if (alertDays.contains(Integer.toString(i))){
                days.add(dayNames[i]);
            }
        }
        return Flags.join(days, ", ");
    }

    private class FieldClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.siddurlib_tv_location) {
                // Making this fragment the target is what lets the location list return its choice
                // through onLocationSelected.
                LocationListFragment fragment = LocationListFragment.newInstance(true, true);
                fragment.setTargetFragment(EditZmanimPushFragment.this, 0);
                navigateTo(fragment);
            } else if (v.getId() == R.id.siddurlib_tv_days) {
                showDaysDialog();
            }
        }
    }
}
