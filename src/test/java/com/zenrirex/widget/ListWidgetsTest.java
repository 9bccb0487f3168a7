/*
 * Shows each list widget at a given size through show(), idles the main looper in most tests so
 * layout happens, then checks rows, positions and touch handling. Touch tests feed MotionEvents
 * built by event() at fixed pixel points. DragAdapter supplies rows of known height with a drag
 * handle view of id HANDLE, so those points land on predictable rows. The sticky drag list reports
 * drag starts and ends to a listener, while DragAdapter itself applies each move to its item list.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lists: sectioned adapter, sticky drag list, drag cursor adapter, fast-scroll list, strict-scroll list, linear recycler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListWidgetsTest extends WidgetHost {
    /**
     * View id given to each row's drag handle; the adapters return it so the lists can find the
     * handle inside a row.
     */
    private static final int HANDLE = 0x7f990001;

    @Test
    public void sectionedAdapterPutsHeadersBetweenItems() {
        SectionedListAdapter<String, String> adapter = new SectionedListAdapter<String, String>() {
            @Override
            public View getItemView(int position, View convertView, ViewGroup parent, int itemPosition, String item) {
                return text(item + "#" + itemPosition);
            }

            @Override
            public View getSectionView(int position, View convertView, ViewGroup parent, int sectionPosition, String section) {
                return text(section);
            }
        };
        // Two items come before any section, so the section lands at list position 2 and the last
        // item at 3.
        adapter.addItem("Home");
        adapter.addItem("Donate");
        adapter.addSection("MORE PAGES");
        adapter.addItem("About");
        ListView list = show(new ListView(activity), 300, 400);
        list.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, list.getChildCount());
        assertEquals("MORE PAGES", ((TextView) list.getChildAt(2)).getText().toString());
        // itemPosition counts items only: Home 0, Donate 1, About 2, though About is list row 3.
        assertEquals("About#2", ((TextView) list.getChildAt(3)).getText().toString());
        // The section row is disabled and has no item; getItem(3) returns the item after it.
        assertFalse(adapter.isEnabled(2));
        assertNull(adapter.getItem(2));
        assertEquals("About", adapter.getItem(3));
        assertEquals(2, adapter.getPositionForSection(0));
    }

    @Test
    public void stickyDragListReordersWithinASection() {
        DragAdapter adapter = new DragAdapter();
        StickyDragListView list = show(new StickyDragListView(activity), 300, 400);
        list.setAdapter(adapter);
        final List<Integer> moves = new ArrayList<>();
        list.setOnItemDragNDropListener(adapter.recorder(moves));
        shadowOf(Looper.getMainLooper()).idle();

        // Rows: A 0-90 (header 30), B 90-150, C 150-240 (header 150-180), D 240-300, E 300-360.
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 190));
        // The press at y 190 hit C's handle, which spans 180-200 below C's 30 px header; this move
        // to y 330 lands in E's row, position 4.
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 330));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, 330));
        shadowOf(Looper.getMainLooper()).idle();

        // C, at position 2, is moved to 4; D and E shift up one.
        assertEquals(Arrays.asList("A", "B", "D", "E", "C"), adapter.items);
        // The recorder saw start position 2 when the drag began and end position 4 when it ended.
        assertEquals(Arrays.asList(2, 4), moves);
        // The floating drag view is gone once the finger lifts.
        assertNull(list.getDragView());
    }

    @Test
    public void dragHandleOfARowWithAHeaderIsOnlyTheHandle() {
        StickyDragListView list = show(new StickyDragListView(activity), 300, 400);
        list.setAdapter(new DragAdapter());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(list.isTouchOnDragHandle(event(MotionEvent.ACTION_DOWN, 20, 190)));
        // y 220 is in C's row but past its 20 px handle, which ends at 200.
        assertFalse(list.isTouchOnDragHandle(event(MotionEvent.ACTION_DOWN, 20, 220))); // C's row, below its handle
    }

    @Test
    public void cursorAdapterGivesIdsInTheDraggedOrder() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        cursor.addRow(new Object[] {10, "A"});
        cursor.addRow(new Object[] {20, "B"});
        cursor.addRow(new Object[] {30, "C"});
        DragNDropCursorAdapter adapter = new DragNDropCursorAdapter(activity, android.R.layout.simple_list_item_1,
                cursor, new String[] {"name"}, new int[] {android.R.id.text1}, HANDLE);
        adapter.onDrop(new DragNDropListView(activity), null, 0, 2, 10); // A dropped below C: B C A

        // Ids follow the dropped order, not the cursor's: position 0 now shows B, id 20, and
        // position 2 shows A, id 10.
        assertEquals(20, adapter.getItemId(0));
        assertEquals(10, adapter.getItemId(2));
    }

    @Test
    public void sectionIndexerListViewScrollsFast() {
        SectionIndexerListView list = show(new SectionIndexerListView(activity, null), 300, 400);
        String[] rows = new String[200];
        Arrays.fill(rows, "row");
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(list.isFastScrollEnabled()); // the style's thumb shows on a long list
    }

    @Test
    public void strictScrollListLeavesSidewaysSwipesToItsRows() {
        StrictScrollListView list = show(new StrictScrollListView(activity, null), 300, 400);
        list.setAdapter(new DragAdapter());
        shadowOf(Looper.getMainLooper()).idle();

        // A press and then a move of 100 px across and 10 px down is mostly sideways, so the list
        // leaves it to the row.
        assertFalse(list.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 100)));
        assertFalse(list.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 250, 110)));
        // Cancel ends that gesture so the next press starts a new one.
        list.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 250, 110));
        assertFalse(list.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 100)));
        // A move of 5 px across and 150 px down is mostly vertical, so the list takes it over to
        // scroll.
        assertTrue(list.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 155, 250)));
    }

    @Test
    public void linearRecyclerViewBindsEveryItem() {
        LinearRecyclerView layout = show(new LinearRecyclerView(activity, null), 300, 400);
        layout.setAdapter(new RecyclerView.Adapter<BaseViewHolder>() {
            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder(text("")) { };
            }

            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });

        // One child per item: the layout built and bound all three rows.
        assertEquals(3, layout.getChildCount());
        assertEquals("row 2", ((TextView) layout.getChildAt(2)).getText().toString());
    }

    private TextView text(String s) {
        TextView view = new TextView(activity);
        view.setText(s);
        return view;
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are both now, with no meta keys.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Five rows in two sections (A B | C D E); each row 60 px with a 40x20 handle at its top left. */
    private class DragAdapter extends BaseAdapter implements DragNDropListAdapter {
        final List<String> items = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E"));

        /**
         * Collects the start position when a drag begins and the end position when it ends; moves
         * during the drag are not recorded.
         */
        StickyDragListView.OnItemDragNDropListener recorder(final List<Integer> moves) {
            return new StickyDragListView.OnItemDragNDropListener() {
                public void onItemDragStarted(StickyDragListView l, View item, int position, long id) { moves.add(position); }
                public void onItemDragMoved(StickyDragListView l, View d, View t, int start, int end, int child, long id) { }
                public void onItemDragEnded(StickyDragListView l, View item, int start, int end, long id) { moves.add(end); }
            };
        }

        @Override
        public int getDragHandleId() {
            return HANDLE;
        }

        @Override
        public void onItemDragStarted(StickyDragListView listView, View item, int position, long itemId) {
        }

        @Override
        public void onItemDragMoved(StickyDragListView listView, View draggedView, View targetView, int startPosition,
                                    int endPosition, int childPosition, long itemId) {
            // Moves the item from its old position to the new one and refreshes the list; it is
            // called for each step of a drag, so dragging C from 2 to 4 ends with A B D E C.
            items.add(endPosition, items.remove(startPosition));
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragEnded(StickyDragListView listView, View item, int startPosition, int endPosition, long itemId) {
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Headers are 30 px tall and sit above the first row of each section.
            TextView header = text(getHeaderId(position) == 0 ? "First" : "Second");
            header.setLayoutParams(new ViewGroup.LayoutParams(300, 30));
            return header;
        }

        @Override
        public long getHeaderId(int position) {
            // Positions 0 and 1 form section 0 and the rest section 1; the split goes by position,
            // not item, so after a reorder a row's section follows where it sits.
            return position < 2 ? 0 : 1;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when rows move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(activity);
            row.setLayoutParams(new ListView.LayoutParams(300, 60));
            View handle = new View(activity);
            handle.setId(HANDLE);
            row.addView(handle, new LinearLayout.LayoutParams(40, 20));
            row.addView(text(items.get(position)));
            return row;
        }
    }
}
