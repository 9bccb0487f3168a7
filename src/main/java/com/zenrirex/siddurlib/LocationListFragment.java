/*
 * Lists saved locations in a drag-and-drop list fed by a LocationLoader, with a progress bar shown
 * until onLoaded swaps in the cursor. A tap either hands the location to a target fragment
 * implementing OnLocationSelectedListener or saves it as the module's location, then pops back. A
 * long press on an editable row starts an action mode whose selected record IDs drive edit and
 * delete. Dropping a row rewrites sort_order for every row in one UPDATE. Display slots map to
 * cursor rows through the adapter's getPositions array, and selectedIds is shared by the click
 * handlers, row drawing and the action-mode callback.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrirex.loader.LoaderHelper;
import com.zenrirex.loader.LocationLoader;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.siddurlib.db.SiddurTable;
import com.zenrirex.util.DateFormats;
import com.zenrirex.util.Logger;
import com.zenrirex.util.UiUtils;
import com.zenrirex.widget.DragNDropCursorAdapter;
import com.zenrirex.widget.DragNDropListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LocationListFragment extends BaseFragment implements LoaderHelper.LoaderListener {
	private DragNDropListView dragListView;
	private ProgressBar progressBar;
	private TextView emptyView;
	/**
	 * Cursor adapter that reorders rows on drag; its getPositions array turns a display slot into
	 * a cursor row.
	 */
	private LocationListAdapter locationAdapter;

	private LoaderHelper locationLoader;
	
	/**
	 * Gates the long-press selection and the add menu item; set only when the view is fresh, and
	 * true when the argument is absent.
	 */
	private boolean allowAddEdit;
	/**
	 * Record IDs in the current action-mode selection; replaced by a new list when a mode starts
	 * or ends, and read by getView to draw the selection overlay.
	 */
	private ArrayList<Integer> selectedIds;
	/**
	 * Non-null while selection mode is open; taps toggle selection then, instead of choosing a
	 * location.
	 */
	private ActionMode actionMode;

	/**
	 * Creates a new instance of this Fragment
	 * 
	 * @param allowAddEdit
	 *            Whether or not to allow adding and editing locations
	 * @param includeAutomatic
	 *            Whether or not to include the automatic location
	 * @return A new instance of this Fragment
	 */
	public static LocationListFragment newInstance(boolean allowAddEdit,
			boolean includeAutomatic) {
		// restoreState reads these keys; includeAutomatic is passed on to the loader under
		// "ARG_KEY_INCLUDE_AUTO".
		Bundle bundle = new Bundle();
		bundle.putBoolean("ARG_KEY_ALLOW_ADD_EDIT_LOCATION",
				allowAddEdit);
		bundle.putBoolean("ARG_KEY_INCLUDE_AUTOMATIC",
				includeAutomatic);
		LocationListFragment f = new LocationListFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void setTargetFragment(Fragment fragment, int requestCode) {
		// Checked here so the tap handler can cast the target; a null fragment also fails this
		// test and throws.
		if (!(fragment instanceof OnLocationSelectedListener))
			throw new IllegalArgumentException("Must implement listener interface");

		super.setTargetFragment(fragment, requestCode);
	}

	public interface OnLocationSelectedListener {
		public void onLocationSelected(LocationRecord selectedLocation);
	}
	
	@NonNull
	@Override
	public String getScreenName() {
		return "SiddurLib - Locations";
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.locations);
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location, container, false);
	}
	
	@Override
	protected void restoreState(Bundle savedInstanceState,
			FragmentArguments argument) {
		super.restoreState(savedInstanceState, argument);
		
		setScreenInfo(true, "Locations");
		
		locationLoader = new LocationLoader();

		dragListView = findView(R.id.siddurlib_dragListView1);
		progressBar = findView(R.id.siddurlib_progress_list);
		emptyView = findView(R.id.siddurlib_tv_noResults);

		// Reset on every restoreState, including when the view is reused.
		selectedIds = new ArrayList<Integer>();

		// Listeners and the adapter are set up only for a fresh view; a reused view keeps them,
		// and allowAddEdit keeps its earlier value.
		if (!argument.viewReused) {
			if (getArguments() != null && getArguments().containsKey("ARG_KEY_ALLOW_ADD_EDIT_LOCATION")) {
				allowAddEdit = getArguments().getBoolean("ARG_KEY_ALLOW_ADD_EDIT_LOCATION");
			} else {
				allowAddEdit = true;
			}

			dragListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// List positions count header rows, so this maps to an adapter
							// position. For example, with one header, tapped position 3 becomes
							// adapter row 2. The display slot maps to its cursor row, which differs
							// between a drop and the reload.
							position -= dragListView.getHeaderViewsCount();
							LocationRecord location = locationAdapter.getLocation(locationAdapter.getPositions()[position]);
							Integer recordId = location.recordId;

							// In selection mode only editable rows toggle; a tap on any other row
							// does nothing.
							if (actionMode != null) {
								if (location.canEdit) {
									if (selectedIds.contains(recordId)) {
										// recordId is an Integer, so this removes by value. With an int
										// it would remove by index instead.
										selectedIds.remove(recordId);
									} else {
										selectedIds.add(recordId);
									}

									// Removing the last selected ID closes the mode; otherwise
									// invalidate reruns onPrepareActionMode so the edit item
									// matches the new count.
									if (selectedIds.size() == 0) {
										actionMode.finish();
									} else {
										actionMode.invalidate();
									}

									// Redraws rows so the overlay follows the selection.
									locationAdapter.notifyDataSetInvalidated();
								}
							} else {
								// Saves the header-adjusted position through the loader.
								locationLoader.savePosition(activity, position);

								if (getTargetFragment() != null
										&& getTargetFragment() instanceof OnLocationSelectedListener) {
									LocationRecord selectedLoc = null;
									// The automatic row is not passed on as-is; the target
									// receives the module's live device location instead.
									if (location.isAuto) {
										selectedLoc = getModule().createLocationInfo();									
									} else {
										selectedLoc = location;
									}
									((OnLocationSelectedListener) getTargetFragment())
											.onLocationSelected(selectedLoc);
								} else {
									// set default location
									getModule().saveLocationId(recordId);
								}

								// actionMode is null on this path, so the overridden
								// popBackFragment leaves the screen.
								popBackFragment();
							}
						}
					});

			if (allowAddEdit) {
				dragListView
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								boolean handled = false;
								position -= dragListView.getHeaderViewsCount();
								// A negative position means a header was pressed; it is ignored,
								// as is any long press while a mode is already open.
								if (position >= 0 && actionMode == null) {
									if (locationAdapter.getLocation(locationAdapter.getPositions()[position]).canEdit) {
										// A new selection starts with just the pressed row.
										selectedIds = new ArrayList<Integer>();
										selectedIds.add(locationAdapter
												.getLocation(locationAdapter.getPositions()[position]).recordId);
										locationAdapter
												.notifyDataSetInvalidated();
										actionMode = activity
												.startSupportActionMode(actionModeCallback);
										handled = true;
									}
								}
								return handled;
							}
						});
			}

			// Only the name column is bound; getView replaces the text for the automatic row.
			String[] fromFields = new String[] { "name" };
			int[] toViews = new int[] { R.id.siddurlib_textView1 };

			// Starts with no cursor until onLoaded; the last argument is the drag handle view's
			// ID.
			locationAdapter = new LocationListAdapter(activity,
					R.layout.item_drag_list_location, null, fromFields,
					toViews, R.id.siddurlib_handle);
			dragListView.setDragNDropAdapter(locationAdapter);

			dragListView.setOnItemDragNDropListener(new DragNDropListView.DragNDropListener() {
				@Override
				public void onDragStarted(DragNDropListView parent,
						View view, int position, long itemId) {
				}

				@Override
				public void onDrop(DragNDropListView parent, View view,
						int startPosition, int endPosition, long itemId) {
					// Builds one CASE over all rows in their new display order. For example, rows
					// shown as ids 7, 3, 9 give "WHEN _id=7 THEN 0 WHEN _id=3 THEN 1 WHEN _id=9
					// THEN 2 END". Locale.US keeps the numbers in ASCII digits.
					String updateQuery = "UPDATE rb_location SET sort_order = CASE ";

					// Slot i holds the cursor row now shown at that slot, so i becomes that row's
					// sort order.
					int[] positions = locationAdapter.getPositions();
					for (int i = 0; i < locationAdapter.getCount(); i++) {
						int position = positions[i];
						LocationRecord location = locationAdapter.getLocation(position);
						location.sortOrder = i;
						updateQuery += String.format(Locale.US, "WHEN _id=%d THEN %d ", location.recordId, location.sortOrder);
					}
					updateQuery += "END";

					// Runs the statement through query on the raw-SQL URI, then notifies observers
					// of the location table.
					activity.getContentResolver().query(DB_SiddurLib.getInstance().getRawSqlUri(), null, updateQuery, null, null);
					activity.getContentResolver().notifyChange(SiddurTable.rb_location.getUri(), null);
				}

				@Override
				public void onDragMoved(DragNDropListView parent,
						View view, int position, int movedPosition, long itemId) {
					// Redraws while dragging so rows show the order as it moves.
					locationAdapter.notifyDataSetInvalidated();
				}
			});
		}

		// The list and empty text stay hidden while loading; onLoaded sets their final state.
		dragListView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		Bundle args = new Bundle();
		args.putBoolean("ARG_KEY_INCLUDE_AUTO", getArguments().getBoolean("ARG_KEY_INCLUDE_AUTOMATIC"));
		locationLoader.load(this, args, this);
	}
	
	@Override
	public void onLoaded(Loader<Cursor> loader, Cursor data) {
		dragListView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// Empty text shows when the cursor is null or has no rows; the list itself is made visible
		// either way.
		emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
		locationAdapter.swapCursor(data);
		dragListView.setFastScrollEnabled(true);
	}

	@Override
	public void onReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor when the loader resets.
		locationAdapter.swapCursor(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    
	    if (allowAddEdit) {
	    	inflater.inflate(R.menu.menu_with_add, menu);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		if (item.getItemId() == R.id.menu_add) {
	        // Adding starts at the search screen, with no arguments.
	        navigateTo(LocationSearchFragment.class, null);
	        handled = true;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void popBackFragment() {
		// Back while selecting closes the selection instead of leaving the screen.
		if (actionMode != null) {
			actionMode.finish();
		} else {
			super.popBackFragment();
		}
	}
	
	private class LocationListAdapter extends DragNDropCursorAdapter {
		public LocationListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int handleId) {
			super(context, layout, c, from, to, handleId);
		}

		@Override
		public Object getItem(int position) {
			return getLocation(position);
		}

		public LocationRecord getLocation(int position) {
			// Moves the shared cursor and builds a new record each call, so a change to the
			// returned record lasts only if it is saved.
			mCursor.moveToPosition(position);
			return LocationRecord.fromCursor(LocationRecord.class, mCursor);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				// Logging only; rendering does not depend on it.
				if (convertView.getVisibility() == View.INVISIBLE) {
					Logger.debug("invisible: " + position);
				}
			}

			View rowView = super.getView(position, convertView, parent);
			
			TextView tvName = rowView.findViewById(R.id.siddurlib_textView1);
			ImageView ivIcon = rowView.findViewById(R.id.siddurlib_iv_icon);
			ImageView ivHandle = rowView.findViewById(R.id.siddurlib_handle);

			// position is a display slot, mapped through getPositions to the cursor row it shows.
			if (getLocation(getPositions()[position]).isAuto) {
				tvName.setText(R.string.automatic);
				ivIcon.setVisibility(View.VISIBLE);
				UiUtils.tintImage(activity, ivIcon, tvName.getCurrentTextColor());
			} else {
				ivIcon.setVisibility(View.GONE);
			}

			// Rows are recycled, so both branches set the overlay's visibility.
			if (selectedIds.contains(getLocation(getPositions()[position]).recordId)) {
				rowView.findViewById(R.id.siddurlib_iv_selectedOverlay).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.siddurlib_iv_selectedOverlay).setVisibility(View.GONE);
			}

			// Tints the drag handle to the row's text colour.
			UiUtils.tintImage(activity, ivHandle, tvName.getCurrentTextColor());

			return rowView;
		}
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_edit_delete, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem editItem = menu.findItem(R.id.menu_edit);

			// Edit applies to exactly one location, so it shows only for a single selection.
			if (selectedIds.size() == 1) {
				editItem.setVisible(true);
			} else {
				editItem.setVisible(false);
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;

			if (item.getItemId() == R.id.menu_edit) {
				int id = selectedIds.get(0);
				LocationRecord loc = null;
				// Walks cursor rows rather than display slots, which is enough since the match is
				// by record ID.
				for (int i = 0; i < locationAdapter.getCount(); i++) {
					loc = locationAdapter.getLocation(i);
					if (loc.recordId.equals(id))
						break;
					// No match leaves nothing to edit, not the last row.
					loc = null;
				}
				if (loc != null) {
					Bundle b = new Bundle();
					b.putBundle("loc", loc.toBundle());
					navigateTo(LocationEditFragment.class, b);
				}

				// Finishing the mode clears the selection through onDestroyActionMode.
				mode.finish();

				handled = true;
			} else if (item.getItemId() == R.id.menu_delete) {
				// Every selected row is flagged deleted with a new modified time and saved; rows
				// are not removed here.
				for (int i = 0; i < locationAdapter.getCount(); i++) {
	                LocationRecord loc = locationAdapter.getLocation(i);
					if (selectedIds.contains(loc.recordId)) {
	                    loc.isDeleted = true;
	                    loc.dateModified = DateFormats.localDateTime.format(new Date());
	                    new UriRecordStore(SiddurTable.rb_location.getUri()).save(activity, loc);
					}
				}
				
				// set default location to automatic (0 matches no row)
				getModule().saveLocationId(0);
				
				mode.finish();
				handled = true;
			}

			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// A new empty list and a null actionMode return taps to choosing locations.
			selectedIds = new ArrayList<Integer>();
			locationAdapter.notifyDataSetInvalidated();
			actionMode = null;
		}
	};
}
