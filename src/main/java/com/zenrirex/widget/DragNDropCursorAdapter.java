/*
 * Shows a cursor's rows in a user-chosen order by keeping an array that maps each list position to
 * a cursor row, without moving the cursor. Each positional override translates the position
 * through that array before delegating to the superclass. The drag callbacks subtract the list's
 * header count, shift the entries between the old and new slot, and reinsert the moved row. During
 * a drag the row at the hidden position is drawn invisible. Swapping the cursor resets the mapping
 * to natural order, so any reordering is lost.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class DragNDropCursorAdapter extends SimpleCursorAdapter implements DragNDropAdapter {

  /**
   * positions[i] is the cursor row shown at list position i; its length is the cursor's row count,
   * or 0 for a null or empty cursor.
   */
  private int[] positions;
  /**
   * Position without headers that is drawn invisible while a drag is in progress; null when no
   * drag is active.
   */
  private Integer hiddenPosition;
    
  /**
   * Stays false while swapCursor rebuilds the mapping, so getItemId does not index a stale array.
   */
  private boolean ready;
  int handleId;
  

	public DragNDropCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int handleId) {
		super(context, layout, c, from, to, 0);
    this.handleId = handleId;
    rebuildPositions();
    ready = true;
	}
	
  @Override
  public Cursor swapCursor(Cursor c) {
    ready = false;
    Cursor ret = super.swapCursor(c);
    positions = null;
    rebuildPositions();
    ready = true;
    return ret;
  }
  
  //Resets the position mapping to the cursor's natural order
  private void rebuildPositions() {
    Cursor c = getCursor();
    positions = new int[0];
    // moveToFirst returns false for an empty cursor, which leaves the empty array in place.
    if (c!=null&&c.moveToFirst()) {
      positions = new int[c.getCount()];
      for (int i = 0; i < positions.length; i++) {
        positions[i] = i;
      }
    }
  }
  
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return super.getDropDownView(positions[position], convertView, parent);
  }

  @Override
  public Object getItem(int position) {
    return super.getItem(positions[position]);
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(positions[position]);
  }

  @Override
  public long getItemId(int position) {
    //Falls back to the raw position while swapCursor rebuilds the position mapping.
    return !ready?super.getItemId(position):super.getItemId(positions[position]);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(positions[position], convertView, parent);
    if (hiddenPosition != null && hiddenPosition.intValue() == position) {
      v.setVisibility(View.INVISIBLE);
    } else {
      v.setVisibility(View.VISIBLE);
    }
    return v;
  }

  @Override
  public boolean isEnabled(int position) {
    return super.isEnabled(positions[position]);
  }

  @Override
  public void onDragStarted(DragNDropListView listView, View view, int position, long id){
    hiddenPosition = position - listView.getHeaderViewsCount();
  }
  @Override
  public void onDragMoved(DragNDropListView listView, View view, int oldPosition, int newPosition, long id) {
    oldPosition -= listView.getHeaderViewsCount();
    newPosition -= listView.getHeaderViewsCount();
    // Example: positions {0,1,2,3} with old 0 and new 2 saves 0, shifts to {1,2,2,3}, then writes
    // 0 into slot 2, giving {1,2,0,3}.
    int tmp = positions[oldPosition];
    if (oldPosition < newPosition) {
      for (int i = oldPosition; i < newPosition; i++) {
        positions[i] = positions[i+1];
      }
    } else if (newPosition < oldPosition) {
      for (int i = oldPosition; i > newPosition; i--) {
        positions[i] = positions[i-1];
      }
    }
    positions[newPosition] = tmp;
    // The hidden slot follows the dragged row to its new place.
    hiddenPosition = newPosition;
  }

  @Override
  public void onDrop(DragNDropListView listView, View view, int oldPosition, int newPosition, long id) {
    oldPosition -= listView.getHeaderViewsCount();
    newPosition -= listView.getHeaderViewsCount();
    int tmp = positions[oldPosition];
    if (oldPosition < newPosition) {
      for (int i = oldPosition; i < newPosition; i++) {
        positions[i] = positions[i+1];
      }
    } else if (newPosition < oldPosition) {
      for (int i = oldPosition; i > newPosition; i--) {
        positions[i] = positions[i-1];
      }
    }
    positions[newPosition] = tmp;
    // Clearing it makes the dropped row visible again on the next getView.
    hiddenPosition = null;
  }

  @Override
  public int getDragHandleId() {
    return handleId;
  }

  /**
   * Returns the live array, so callers can read the final order.
   */
  public int[] getPositions() {
    return positions;
  }
}
