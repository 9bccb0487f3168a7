/*
 * Shows a vertical list of consecutive integers that the user drags or flings, then snaps so one
 * row sits flush at the top and reports that row as the current number. configure builds the
 * ListView, the Scroller and the NumberAdapter, so it must run before setCurrentNumber,
 * setMinNumber, setMaxNumber, setLockedTextSize or refreshItems. The selection is stored only as
 * selectedIndex, an offset from minNumber, and the listener is told whenever a snap or
 * setCurrentNumber changes it. When editable, tapping a row swaps the list for an EditText; losing
 * focus clamps the typed value into range and puts the list back.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Used to build a simple number picker that scrolls through a range of numbers and snaps to the nearest item.
 */
public class ScrollNumberPicker extends FrameLayout {
    private ListView listView;

    private NumberAdapter numberAdapter;
    private Scroller scroller;

    private int minNumber;
    private int maxNumber;

    private int selectedIndex;

    /**
     * Null means rows keep their layout's own text size; once set, every row bound afterwards gets
     * this fixed size.
     */
    private Float lockedTextSize;
    /**
     * When true, both the list's touch listener and this frame's onTouchEvent consume touches, so
     * the list cannot be scrolled.
     */
    private boolean locked;
    private boolean configured;
    private boolean editable;

    private DecimalFormat formatter;

    private OnNumberChangedListener numberChangedListener;

    /**
     * Ease-out cubic (t-1)^3+1: 0 at t=0, 0.875 at t=0.5 and 1 at t=1, so the snap starts fast and
     * slows into place.
     */
    private static final Interpolator scrollInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1;
        }
    };

    /**
     * Runs one animation step: it places the selected row currY pixels below the list's top and
     * reposts itself until the scroller finishes, ending flush at offset 0.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            listView.setSelectionFromTop(selectedIndex, scroller.getCurrY());
            if (!scroller.isFinished())
                listView.post(this);
        }
    };

    public ScrollNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Pattern "0" prints whole numbers with no grouping or fraction digits, e.g. 2024 rather
        // than 2,024.
        formatter = new DecimalFormat("0");
    }

    public ScrollNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        formatter = new DecimalFormat("0");
    }

    public ScrollNumberPicker(Context context) {
        super(context);
        formatter = new DecimalFormat("0");
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Reset the padding as it changes with the set background.
        setPadding(0, 0, 0, 0);
    }

    /**
     * Also resets the range, so calling it again replaces the list, adapter and scroller rather
     * than updating them.
     */
    public void configure(int itemLayout, final int min, final int max, boolean editable) {
        configured = true;
        this.editable = editable;
        setPadding(0, 0, 0, 0);

        minNumber = min;
        maxNumber = max;

        listView = new ListView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        params.gravity = Gravity.TOP;
        params.bottomMargin = 0;
        params.rightMargin = 0;
        params.leftMargin = 0;
        params.rightMargin = 0;
        addView(listView);

        // No cache color hint.
        listView.setCacheColorHint(Color.TRANSPARENT);

        // While unlocked, the parent is asked not to intercept so vertical drags stay in this
        // list, and false lets the ListView handle the event itself.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!locked) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
                return true;
            }
        });

        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalFadingEdgeEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);

        listView.setOnScrollListener(new OnScrollListener() {
            boolean scrolling;
            private View child;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int distance;
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_FLING:
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // A new drag or fling cancels any snap animation that is still running, and
                        // its posted step.
                        scroller.forceFinished(true);
                        listView.removeCallbacks(scrollRunnable);
                        scrolling = true;
                        break;
                    // Only an idle state that follows a drag or fling snaps, so idle events from
                    // setSelectionFromTop do not start another snap.
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        if (scrolling) {
                            child = view.getChildAt(0);
                            // If at least half of the top row is scrolled off, the next row is
                            // chosen. E.g. a 100px row with top -60 and bottom 40 picks the next
                            // row and animates from 40 to 0; top -30 and bottom 70 keeps this row
                            // and animates from -30 to 0.
                            if (Math.abs(child.getTop()) >= Math.abs(child.getBottom())) {
                                selectedIndex = listView.getPositionForView(child) + 1;
                                distance = child.getBottom();
                            } else {
                                selectedIndex = listView.getPositionForView(child);
                                distance = child.getTop();
                            }
                            // The listener hears the new number before the snap animation runs, so
                            // callers see the value at once.
                            if (numberChangedListener != null)
                                numberChangedListener.onNumberChanged(ScrollNumberPicker.this, getCurrentNumber());
                            // Scrolls from distance to 0 over 500 ms; running the step once now
                            // applies the first frame without waiting for a post.
                            scroller.startScroll(0, distance, 0, -distance, 500);
                            scrollRunnable.run();
                        }
                        scrolling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        scroller = new Scroller(getContext(), scrollInterpolator);

        numberAdapter = new NumberAdapter(itemLayout, min, max);

        listView.setAdapter(numberAdapter);

        // Rows are clickable only when editable, since NumberAdapter reports every item enabled or
        // disabled by the same flag.
        if (editable) {
            listView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The tapped row's TextView supplies size, colour, gravity, typeface and text
                    // so the editor looks like the row it replaces, and the EditText fills the
                    // whole picker.
                    removeView(listView);
                    FrameLayout frameLayout = (FrameLayout) view;
                    final TextView childView = (TextView) frameLayout.getChildAt(0);
                    final EditText editText = new EditText(getContext());
                    addView(editText);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, childView.getTextSize());
                    editText.setTextColor(childView.getTextColors());
                    editText.setGravity(childView.getGravity());
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                    if (childView.getTypeface() != null)
                        editText.setTypeface(childView.getTypeface(), childView.getTypeface().getStyle());

                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight()));
                    editText.setPaintFlags(childView.getPaintFlags());
                    editText.setIncludeFontPadding(false);
                    editText.setLineSpacing(0, 1);
                    editText.setPadding(0, 0, 0, 0);
                    editText.setText(childView.getText());
                    editText.requestFocus();
                    editText.selectAll();

                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                            editText, InputMethodManager.SHOW_IMPLICIT);

                    editText.setOnFocusChangeListener(new OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                // Text that does not parse, such as an empty field, leaves num at
                                // minNumber; a parsed value is clamped, e.g. 15 in a 1 to 12 range
                                // becomes 12.
                                int num = minNumber;

                                try {
                                    num = Integer.valueOf(editText.getText().toString());
                                } catch (Exception ex) {
                                }

                                if (num < minNumber)
                                    num = minNumber;
                                else if (num > maxNumber)
                                    num = maxNumber;

                                removeView(editText);

                                // The list is re-added only if it is detached, so focus changes
                                // that find it already present do not add it twice.
                                if (listView.getParent() == null)
                                    addView(listView);

                                setCurrentNumber(num);

                                // The picker's own focus listener is told false when editing ends
                                // and true when it starts, so callers can treat the inline editor
                                // as this view's focus.
                                if (getOnFocusChangeListener() != null)
                                    getOnFocusChangeListener().onFocusChange(ScrollNumberPicker.this, false);
                            }
                        }
                    });

                    if (getOnFocusChangeListener() != null)
                        getOnFocusChangeListener().onFocusChange(ScrollNumberPicker.this, true);
                }
            });
        }
    }

    public int getMinNumber() {
        return minNumber;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    /**
     * E.g. minNumber 1900 and selectedIndex 5 give 1905.
     */
    public int getCurrentNumber() {
        return minNumber + selectedIndex;
    }

    public void setCurrentNumber(int num) {
        // An equal number does nothing, so the listener fires only on an actual change.
        if (getCurrentNumber() != num) {
            final int position = num - minNumber;
            selectedIndex = position;

            // The posted call repeats the positioning after the pending layout pass, so it still
            // holds when the adapter has just changed, as it has after setMinNumber or
            // setMaxNumber.
            listView.setSelectionFromTop(position, 0);
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(position, 0);
                }
            });

            if (numberChangedListener != null)
                numberChangedListener.onNumberChanged(this, getCurrentNumber());
        }
    }

    /**
     * Set this to true if you want to lock the control so that the spinner ignores touch scrolling.
     *
     * @param locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Touches that reach the frame itself are swallowed while locked, matching the list's touch
     * listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked)
            return true;
        else
            return super.onTouchEvent(event);
    }

    /**
     * Maps position p to the number minValue + p; its range is kept in step with the picker's by
     * setMinNumber and setMaxNumber.
     */
    private class NumberAdapter extends BaseAdapter {
        private int minValue;
        private int maxValue;
        private int itemLayout;

        public NumberAdapter(int itemLayout, int minValue, int maxValue) {
            this.itemLayout = itemLayout;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public void setMinValue(int minValue) {
            this.minValue = minValue;
            notifyDataSetChanged();
        }

        public void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return editable;
        }

        @Override
        public boolean isEnabled(int position) {
            return editable;
        }

        @Override
        public int getCount() {
            // Inclusive range, e.g. 1900 to 2100 gives 201 rows.
            return maxValue - minValue + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout layout = null;

            if (convertView == null) {
                layout = new FrameLayout(getContext());
                // Each row is sized to the whole picker, so exactly one number is visible at a
                // time.
                layout.setLayoutParams(new AbsListView.LayoutParams(getWidth(), getHeight()));

                TextView newTextView = (TextView) LayoutInflater.from(getContext()).inflate(itemLayout, layout, false);
                applyLockedTextSize(newTextView);

                newTextView.setText(formatter.format(minValue + position));

                layout.addView(newTextView);
            } else {
                // A recycled row keeps its inflated TextView, so only size, text and the locked
                // text size are applied again.
                layout = (FrameLayout) convertView;
                layout.setLayoutParams(new AbsListView.LayoutParams(getWidth(), getHeight()));
                TextView oldTextView = (TextView) layout.getChildAt(0);
                applyLockedTextSize(oldTextView);
                oldTextView.setText(formatter.format(minValue + position));
            }

            return layout;
        }

        /**
         * A locked size turns off AutoFitTextView refitting, so a fixed size is kept on new and
         * recycled rows alike.
         */
        private void applyLockedTextSize(TextView textView) {
            if (lockedTextSize != null) {
                if (textView instanceof AutoFitTextView)
                    ((AutoFitTextView) textView).setRefitEnabled(false);
                textView.setTextSize(lockedTextSize);
            }
        }
    }

    /**
     * The current number is first clamped down, e.g. a day picker showing 31 whose maximum becomes
     * 28 moves to 28.
     */
    public void setMaxNumber(int maxNumber) {
        if (this.maxNumber != maxNumber) {
            final int currentValue = Math.min(getCurrentNumber(), maxNumber);
            this.maxNumber = maxNumber;
            // Setting -1 makes getCurrentNumber return minNumber - 1, which no in-range value
            // equals, so setCurrentNumber always repositions the list and notifies the listener
            // even when the clamped number is unchanged.
            selectedIndex = -1;
            numberAdapter.setMaxValue(this.maxNumber);
            setCurrentNumber(currentValue);
        }
    }

    public void setMinNumber(int minNumber) {
        if (this.minNumber != minNumber) {
            // The current number is clamped up, e.g. showing 3 with a new minimum of 5 moves to 5;
            // resetting selectedIndex to -1 then forces the reposition as in setMaxNumber.
            final int currentValue = Math.max(getCurrentNumber(), minNumber);
            this.minNumber = minNumber;
            selectedIndex = -1;
            numberAdapter.setMinValue(this.minNumber);
            setCurrentNumber(currentValue);
        }
    }

    public void setLockedTextSize(float size) {
        lockedTextSize = size;
        // Redraws the rows so the new size reaches rows that are already showing.
        listView.invalidateViews();
    }

    public interface OnNumberChangedListener {
        void onNumberChanged(ScrollNumberPicker picker, int number);
    }

    /**
     * Sets the on number changed listener.
     *
     * @param listener
     */
    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        numberChangedListener = listener;
    }

    /**
     * Sets the decimal format used to display the numbers.
     *
     * @param format The format to use.
     */
    public void setDecimalFormat(DecimalFormat format) {
        // Applies to rows bound afterwards; refreshItems redraws the rows already showing.
        formatter = format;
    }

    /**
     * Refreshes the items.
     */
    public void refreshItems() {
        listView.invalidateViews();
    }

    /**
     * Exposes the inner list so other views can forward touch events to it and scroll this picker.
     */
    public ListView getListView() {
        return listView;
    }
}
