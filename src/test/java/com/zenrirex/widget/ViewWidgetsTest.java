/*
 * Robolectric tests for custom layout widgets placed in the host activity's root FrameLayout. Each
 * test builds its views, lets the main looper run so that measure and layout happen, then checks
 * sizes, colours, checked state, visibility, position or scroll. Animated behaviour is driven by
 * advancing the main looper's clock in steps, sometimes with computeScroll called by hand, before
 * asserting. Touch input is fed as synthesized MotionEvents dispatched straight to a view, so
 * their coordinates are in that view's own frame.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;
import com.zenrirex.rblibv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Layout widgets: size helpers, tint, toggle cards, expandable, keyboard-hiding, draggable, swipeable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewWidgetsTest extends WidgetHost {

    /**
     * Adds the view at a fixed or WRAP_CONTENT size, then runs the main looper's pending work, so
     * the view is already measured and laid out when it is returned. The parent converts the
     * MarginLayoutParams to its own kind where needed, and the generic return type lets callers
     * keep the concrete widget type without a cast.
     */
    private <T extends View> T add(ViewGroup parent, T view, int width, int height) {
        parent.addView(view, new ViewGroup.MarginLayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void sizeHelpersTakeTheirShape() {
        // The bitmap is 100 wide by 200 high; with the height fixed at 300 and the width left to
        // wrap, the test expects 300 * 100 / 200 = 150.
        AspectRatioImageView portrait = new AspectRatioImageView(activity, null);
        portrait.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
        add(root, portrait, ViewGroup.LayoutParams.WRAP_CONTENT, 300);
        // Each of the next three views is given a rectangle and expected to square it to one side:
        // 200x100 becomes 100x100 (the smaller side), 120 wide becomes 120 high, and 80 high
        // becomes 80 wide.
        SquareImageView square = add(root, new SquareImageView(activity, null), 200, 100);
        MatchWidthRelativeLayout matchWidth = add(root, new MatchWidthRelativeLayout(activity, null), 120, 40);
        MatchHeightRelativeLayout matchHeight = add(root, new MatchHeightRelativeLayout(activity, null), 200, 80);

        assertEquals(150, portrait.getWidth());
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(120, matchWidth.getHeight());
        assertEquals(80, matchHeight.getWidth());
    }

    @Test
    public void squareInAScrollingListAndTextureAtARatioKeepTheirShape() {
        SquareImageView square = new SquareImageView(activity, null);
        square.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888)));
        // Measured directly, with no parent or layout pass, so only the getMeasured values are
        // meaningful; the 50x30 bitmap must not affect the result, which must match the exact
        // width of 200.
        square.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); // as a vertical list gives
        AutoFitTextureView preview = new AutoFitTextureView(activity);
        // With a 4:3 ratio in an exact 300x300 box, the width is expected to grow to 300 * 4 / 3 =
        // 400 rather than the height to shrink, so the view may measure larger than the space it
        // is given.
        preview.setAspectRatio(4, 3);
        preview.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));

        assertEquals(200, square.getMeasuredHeight());
        assertEquals(400, preview.getMeasuredWidth());
    }

    @Test
    public void disabledAutoButtonIsTinted() {
        AutoButton button = add(root, new AutoButton(activity, null), 100, 50);
        // An opaque blue whose blue channel is 0xA1 (161); the assertion below compares the
        // filtered blue against it.
        button.setBackground(new ColorDrawable(0xFF0D47A1));

        button.setEnabled(false);

        Drawable drawn = button.getBackground();
        // The background may be wrapped in one or more state lists, so the loop descends through
        // getCurrent() until it reaches the drawable that carries the filter.
        while (drawn instanceof StateListDrawable) {
            drawn = drawn.getCurrent(); // the filter reaches the wrapped colour
        }
        // The cast fails the test if the filter is any other kind, and a null filter fails it with
        // an exception.
        LightingColorFilter filter = (LightingColorFilter) drawn.getColorFilter();
        // A lighting filter computes each channel as input * multiply / 255 + add. A multiply of
        // 0x80 with no add gives 128 * 161 / 255 = 80, which passes; a multiply of 0xFF with no
        // add leaves 161, which fails.
        int blue = Color.blue(filter.getColorMultiply()) * 0xA1 / 255 + Color.blue(filter.getColorAdd());
        assertTrue("disabled background must differ from enabled", blue < 0xA1);
    }

    @Test
    public void toggleCardsInAGroupAreExclusive() {
        ToggleCardGroup group = add(root, new ToggleCardGroup(activity, null), 300, 100);
        // The first card starts checked, so the group must report its id and show it in the on
        // colour, red from the helper's attributes.
        ToggleCard first = card(group, 1, true);
        ToggleCard second = card(group, 2, false);
        assertEquals(1, group.getCheckedId());
        assertEquals(Color.RED, first.getCardBackgroundColor().getDefaultColor());

        // Clicking the unchecked card must move the selection: the group reports id 2, the first
        // card takes the off colour #ff888888 (equal to Color.GRAY), and the second card's label
        // takes the on text colour, white.
        second.performClick();

        assertEquals(2, group.getCheckedId());
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
        assertEquals(Color.GRAY, first.getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.WHITE, ((TextView) second.getChildAt(0)).getCurrentTextColor());

        second.performClick(); // no blank selection: the checked card stays checked
        assertTrue(second.isChecked());
        assertEquals(2, group.getCheckedId());
    }

    private ToggleCard card(ToggleCardGroup group, int id, boolean checked) {
        // The colours arrive as attributes: on is red, off is grey, on text is white and off text
        // is black. isChecked sets the starting state.
        ToggleCard card = new ToggleCard(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.onColor, "#ffff0000").addAttribute(R.attr.offColor, "#ff888888")
                .addAttribute(R.attr.onTextColor, "#ffffffff").addAttribute(R.attr.offTextColor, "#ff000000")
                .addAttribute(R.attr.isChecked, Boolean.toString(checked)).build());
        // The group's getCheckedId reports this id, so the cards in one group need distinct ids.
        card.setId(id);
        card.addView(new TextView(activity));
        group.addView(card);
        card.setChecked(checked); // colours of the label added after inflation
        return card;
    }

    @Test
    public void expandableLayoutsToggleTheirContentFromTheHeader() {
        // Both layouts get the same setup: a 280x40 header followed by a 300x100 content view that
        // starts GONE, each placed in a 300-wide vertical column.
        ExpandableLayout old = new ExpandableLayout(activity, null);
        ExpandableLayoutNew transition = new ExpandableLayoutNew(activity, null);
        LinearLayout column = add(root, new LinearLayout(activity), 300, 400);
        column.setOrientation(LinearLayout.VERTICAL);
        for (ViewGroup layout : new ViewGroup[]{old, transition}) {
            ((LinearLayout) layout).setOrientation(LinearLayout.VERTICAL);
            layout.addView(new TextView(activity), new LinearLayout.LayoutParams(280, 40));
            View content = new View(activity);
            content.setVisibility(View.GONE);
            layout.addView(content, new LinearLayout.LayoutParams(300, 100));
            add(column, layout, 300, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A one-element array is used because the lambda may capture only effectively final
        // locals; it holds the last expanded value the listener reported.
        final boolean[] reported = new boolean[1];
        transition.setExpandableLayoutListener((layout, expanded) -> reported[0] = expanded);

        old.getChildAt(0).performClick();
        transition.getChildAt(0).performClick();
        // One second of main looper time lets any expand animation finish before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, old.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, transition.getChildAt(1).getVisibility());
        assertTrue(reported[0]);

        // The collapse is checked without advancing the clock, so the content must be GONE and the
        // listener must report false at once.
        transition.getChildAt(0).performClick();
        assertEquals(View.GONE, transition.getChildAt(1).getVisibility());
        assertFalse(reported[0]);
    }

    @Test
    public void expandableLayoutFitsItsContentAcrossExpandAndCollapse() {
        ExpandableLayout layout = new ExpandableLayout(activity, null);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Ten pixels of padding on each side make the content's expected width 300 - 10 - 10 =
        // 280.
        layout.setPadding(10, 10, 10, 10);
        layout.addView(new TextView(activity), new LinearLayout.LayoutParams(280, 40));
        FrameLayout content = new FrameLayout(activity);
        View inner = new View(activity);
        content.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        content.setVisibility(View.GONE);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        add(root, layout, 300, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.getChildAt(0).performClick(); // animated expand
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(280, content.getWidth()); // inside the padding
        // Growing the inner view from 50 to 120 after the expand checks that the layout keeps
        // following its content: 10 + 40 header + 120 content + 10 = 180.
        inner.getLayoutParams().height = 120;
        inner.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(180, layout.getHeight()); // follows the content's new height

        layout.getChildAt(0).performClick(); // animated collapse, then expand at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the animated collapse has finished, this expand must leave nothing of the animation
        // behind: a scale of exactly 1 and the full 180 height.
        layout.setExpanded(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, content.getScaleY(), 0f);
        assertEquals(180, layout.getHeight());
    }

    @Test
    public void datePagerKeepsTheSelectedDateOnTheCurrentPage() {
        ViewPager pager = new ViewPager(activity);
        TitlePageIndicator indicator = new TitlePageIndicator(activity);
        Calendar day = Calendar.getInstance();
        // Every field below the day is zeroed, because assertEquals on Date compares exact
        // milliseconds.
        day.set(2025, Calendar.APRIL, 12, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The adapter steps one DAY_OF_MONTH per page and labels pages with the given format; the
        // anonymous subclass only supplies blank page views.
        DatePagerAdapter adapter = new DatePagerAdapter(Calendar.DAY_OF_MONTH, 1,
                new SimpleDateFormat("d MMM", Locale.US), pager, indicator, day.getTime()) {
            @Override
            public View createPageView(Date date) {
                return new View(activity);
            }
        };
        add(root, pager, 300, 300);

        pager.beginFakeDrag(); // a slight drag released on the same page
        pager.fakeDragBy(-5);
        pager.endFakeDrag();
        // Twenty 50 ms steps, each followed by a manual computeScroll, advance the pager's
        // scroller through one simulated second so the settle after the fake drag completes.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
        assertEquals(10, pager.getCurrentItem()); // still mid-window, with dates on both sides
        // The page at position 10 must hold exactly the starting day.
        assertEquals(day.getTime(), adapter.getDate(10));

        day.add(Calendar.DAY_OF_MONTH, 3);
        adapter.selectDate(day.getTime(), false, false); // inside the window of dates
        // This jump lands 3 + 57 = 60 days after the starting day; the final assertion checks only
        // that the current page shows that date, at whatever position it now sits.
        day.add(Calendar.DAY_OF_MONTH, 57);
        adapter.selectDate(day.getTime(), false, false); // outside it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day.getTime(), adapter.getDate(pager.getCurrentItem()));
    }

    @Test
    public void touchOutsideTheFocusedFieldHidesTheKeyboard() {
        // The field fills the top 50 pixels of the 300x400 layout, so a touch at (100, 300) falls
        // outside it.
        HideKeyboardFrameLayout layout = add(root, new HideKeyboardFrameLayout(activity, null), 300, 400);
        EditText field = add(layout, new EditText(activity), 300, 50);
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
        // 150 ms of main looper time passes before the check, so the hiding may be posted rather
        // than done during dispatch; the keyboard must be hidden and the field must lose focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(field.hasFocus());
    }

    @Test
    public void draggableLayoutFollowsTheFingerInsideItsParent() {
        FrameLayout container = add(root, new FrameLayout(activity), 300, 400);
        DraggableLinearLayout box = add(container, new DraggableLinearLayout(activity, null), 100, 100);
        final int[] starts = new int[1];
        box.setOnDragListener(new DraggableLinearLayout.DragListener() {
            // Counts drag starts, so the test can check that one down followed by one move begins
            // exactly one drag.
            public void onDragStart(View v) { starts[0]++; }
            public void onDragEnd(View v) { }
            public void onDragMove(View v) { }
        });

        box.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        // The finger moves from (50, 50) to (110, 150), so the box must shift by (60, 100) from
        // the container's top left.
        box.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 150));
        assertEquals(1, starts[0]);
        assertEquals(60f, box.getX(), 0f);
        assertEquals(100f, box.getY(), 0f);

        // A move far past the edges must clamp the box inside its 300x400 parent: x at 300 - 100 =
        // 200 and y at 400 - 100 = 300.
        box.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 900, 900));
        assertEquals(200f, box.getX(), 0f);
        assertEquals(300f, box.getY(), 0f);
    }

    @Test
    public void swipableLayoutShowsTheCentreAndSnapsToTheNearestSide() {
        SwipableLayout swipable = new SwipableLayout(activity, null);
        LinearLayout row = new LinearLayout(activity);
        // Children are 100, 50 and 100 wide. After layout, the middle one must be stretched to the
        // full 300 width, and the scroll must start at 100, just past the left view.
        row.addView(new View(activity), new LinearLayout.LayoutParams(100, 80));
        row.addView(new View(activity), new LinearLayout.LayoutParams(50, 80));
        row.addView(new View(activity), new LinearLayout.LayoutParams(100, 80));
        swipable.addView(row);
        add(root, swipable, 300, 80);
        assertEquals(300, row.getChildAt(1).getWidth());
        assertEquals(100, swipable.getScrollX());

        // The content is 100 + 300 + 100 = 500 wide in a 300-wide view, so the right view is fully
        // shown at 500 - 300 = 200. From 180, which is 20 from 200 and 80 from 100, the release
        // must snap to 200.
        swipable.scrollTo(180, 0);
        // onTouchEvent is called directly with only an up event, so the release is handled with no
        // down or move ever reaching the view.
        swipable.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            swipable.computeScroll();
        }

        assertEquals(200, swipable.getScrollX()); // right view fully shown
    }

    /**
     * Down time and event time are both the current uptime, and the meta state is 0; x and y are
     * in the frame of the view that receives the event.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
