package com.zenrirex.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;

import java.util.Calendar;

/**
 * Used to work with calendar instances and set dates via a scroll-able UI.
 * 
 * Call {@link ScrollDatePicker#buildLayout()}, then use the {@link ScrollDatePicker#setDate(Calendar)} and the
 * {@link ScrollDatePicker#getYear()}/{@link ScrollDatePicker#getMonth()}/{@link ScrollDatePicker#getDay()} methods to work with the number pickers as a date picker.
 * 
 * @deprecated This class should not be used anymore.
 */
@Deprecated
public class ScrollDatePicker extends LinearLayout {

	private ScrollNumberPicker monthPicker;
	private ScrollNumberPicker dayPicker;
	private ScrollNumberPicker yearPicker;
	
	private LinearLayout monthColumn;
	private LinearLayout dayColumn;
	private LinearLayout yearColumn;
	
	private TextView monthLabelView;
	private TextView dayLabelView;
	private TextView yearLabelView;
	
	private String monthLabel;
	private String dayLabel;
	private String yearLabel;
	
	private Calendar calendar;
	
	private boolean labelsAbove;
	private Integer spinnerBackground;
	
	private int spinnerItemLayout;
	private int labelLayout;
	
	private boolean initialized;

	public ScrollDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initDefaults();
	}
	
	private void initDefaults() {
		spinnerItemLayout = R.layout.rblib_number_picker_item;
		labelLayout = R.layout.rblib_number_picker_label;
		labelsAbove = true;
		spinnerBackground = null;
		monthLabel = "Month";
		dayLabel = "Day";
		yearLabel = "Year";
	}

	/**
	 * Builds the layout for the date picker. Call this once you've set the properties on the date picker.
	 */
	@SuppressWarnings("deprecation")
	public void buildLayout() {
		
		monthPicker = new ScrollNumberPicker(getContext());
		dayPicker = new ScrollNumberPicker(getContext());
		yearPicker = new ScrollNumberPicker(getContext());
		
		monthColumn = new LinearLayout(getContext());
		dayColumn = new LinearLayout(getContext());
		yearColumn = new LinearLayout(getContext());
		
		// A rebuild keeps the date already shown.
		if (!initialized)
			calendar = Calendar.getInstance();
		
		setOrientation(LinearLayout.HORIZONTAL);		
		
		monthColumn.setOrientation(LinearLayout.VERTICAL);
		dayColumn.setOrientation(LinearLayout.VERTICAL);
		yearColumn.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 2);
		params.setMargins(10, 10, 10, 10);
		monthColumn.setLayoutParams(params);
		dayColumn.setLayoutParams(params);
		
		params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 3);
		params.setMargins(10, 10, 10, 10);
		yearColumn.setLayoutParams(params);
		
		// Calendar months are zero-based, so the picker shows 1..12 and every read or write of
		// MONTH below adds or subtracts one.
		monthPicker.configure(spinnerItemLayout, calendar.getActualMinimum(Calendar.MONTH) + 1, calendar.getActualMaximum(Calendar.MONTH) + 1, true);
		dayPicker.configure(spinnerItemLayout, calendar.getActualMinimum(Calendar.DAY_OF_MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH), true);
		// This range must match the check in setDate, which throws for any year outside it.
		yearPicker.configure(spinnerItemLayout, 1900, 2100, true);
		
		// labelLayout already holds this value, so this call changes nothing; the label views are
		// built later by buildLabelViews.
		setLabelLayout(labelLayout);
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 4);
		monthPicker.setLayoutParams(params);
		dayPicker.setLayoutParams(params);
		yearPicker.setLayoutParams(params);
		
		// A null background is ignored, so the pickers keep whatever background they already have.
		setSpinnerBg(spinnerBackground);		
		setDate(calendar);
		// This runs before initialized is set, so the setters only store values here and never
		// call buildLayout again.
		setLabelsAbove(labelsAbove);
		setLabels(yearLabel, monthLabel, dayLabel);
		
		buildLabelViews();
		
		initialized = true;
	}
	
	private void buildLabelViews() {
		removeAllViews();
		
		monthColumn.removeAllViews();
		dayColumn.removeAllViews();
		yearColumn.removeAllViews();
		
		monthLabelView = (TextView)LayoutInflater.from(getContext()).inflate(labelLayout, monthColumn, false);
		dayLabelView = (TextView)LayoutInflater.from(getContext()).inflate(labelLayout, dayColumn, false);
		yearLabelView = (TextView)LayoutInflater.from(getContext()).inflate(labelLayout, yearColumn, false);
		
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		monthLabelView.setLayoutParams(lParams);
		dayLabelView.setLayoutParams(lParams);
		yearLabelView.setLayoutParams(lParams);
		
		monthLabelView.setText(monthLabel);
		dayLabelView.setText(dayLabel);
		yearLabelView.setText(yearLabel);
		
		monthLabelView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on a label are forwarded to the picker's list, so dragging a label
				// scrolls that column.
				monthPicker.getListView().onTouchEvent(event);
				return true;
			}
		});
		
		dayLabelView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dayPicker.getListView().onTouchEvent(event);
				return true;
			}
		});
		
		yearLabelView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				yearPicker.getListView().onTouchEvent(event);
				return true;
			}
		});
		
		if (labelsAbove) {
			monthColumn.addView(monthLabelView);
			monthColumn.addView(monthPicker);
			dayColumn.addView(dayLabelView);
			dayColumn.addView(dayPicker);
			yearColumn.addView(yearLabelView);
			yearColumn.addView(yearPicker);
		}
		else {
			monthColumn.addView(monthPicker);
			monthColumn.addView(monthLabelView);
			dayColumn.addView(dayPicker);
			dayColumn.addView(dayLabelView);
			yearColumn.addView(yearPicker);
			yearColumn.addView(yearLabelView);
		}
		
		// The order of 'M', 'd' and 'y' here decides the left-to-right order of the columns.
		char [] dateFormatOrder = null;
		if (isInEditMode())
			dateFormatOrder = new char[] { 'M','d','y' };
		else {
			// Fall back to month-day-year if the system date format order can't be read.
			try { dateFormatOrder = DateFormat.getDateFormatOrder(getContext()); }
			catch (Exception e) { dateFormatOrder = new char[] { 'M','d','y' }; }
		}
		
		// Any character other than 'M', 'd' or 'y' throws, and the whole layout fails to build.
		for (char order : dateFormatOrder) {
			switch (order) {
				case 'M':
					addView(monthColumn);
					break;
				case 'd':
					addView(dayColumn);
					break;
				case 'y':
					addView(yearColumn);
					break;
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Sets the date on the date picker
	 * @param calendar the value to set the date of the picker to.
	 */
	public void setDate(Calendar calendar) {
		// Only years 1900 to 2100 are allowed, the same range the year picker was configured with.
		if (calendar.get(Calendar.YEAR) < 1900 || calendar.get(Calendar.YEAR) > 2100)
			throw new IllegalArgumentException("Year range is 1900-2100");
		
		// The caller's Calendar is kept by reference, so the picker's listeners change that same
		// object later.
		this.calendar = calendar;
		
		// Listeners are cleared while the pickers are adjusted, because setMaxNumber, setMinNumber
		// and setCurrentNumber fire change events that would call setDate again.
		monthPicker.setOnNumberChangedListener(null);
		dayPicker.setOnNumberChangedListener(null);
		yearPicker.setOnNumberChangedListener(null);
		
		// The maximum is set before the minimum, and each setter clamps the current value into the
		// new range.
		monthPicker.setMaxNumber(this.calendar.getActualMaximum(Calendar.MONTH) + 1);
		monthPicker.setMinNumber(this.calendar.getActualMinimum(Calendar.MONTH) + 1);
		monthPicker.setCurrentNumber(this.calendar.get(Calendar.MONTH) + 1);
		
		// The day range follows the calendar's current month. For February in a non-leap year the
		// range becomes 1..28.
		dayPicker.setMaxNumber(this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		dayPicker.setMinNumber(this.calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		dayPicker.setCurrentNumber(this.calendar.get(Calendar.DAY_OF_MONTH));
		
		yearPicker.setCurrentNumber(this.calendar.get(Calendar.YEAR));
		
		monthPicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
			@Override
			public void onNumberChanged(ScrollNumberPicker thisPicker, int number) {
				// This builds a scratch calendar fixed to day 1 so that switching the month cannot
				// roll over. For example, from Jan 31, setting the month to February would
				// otherwise land in March.
				Calendar temp = Calendar.getInstance();
				temp.set(Calendar.DAY_OF_MONTH, 1);
				temp.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
				temp.set(Calendar.MONTH, number - 1);
				int actualMax = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
				dayPicker.setMaxNumber(actualMax);
				// If we change the month and the current day of the month is greater than the number of days in the new month
				// set the day-of-month to the last day in the new month.
				if (calendar.get(Calendar.DAY_OF_MONTH) > actualMax)
					calendar.set(Calendar.DAY_OF_MONTH, actualMax);
				// The day is clamped before the month is set for the same reason. For example, Mar
				// 31 becomes Feb 28, not Mar 3.
				calendar.set(Calendar.MONTH, number - 1);
				setDate(calendar);
			}
		});
		
		dayPicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
			@Override
			public void onNumberChanged(ScrollNumberPicker thisPicker, int number) {
				calendar.set(Calendar.DAY_OF_MONTH, number);
				setDate(calendar);				
			}
		});
		
		yearPicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
			@Override
			public void onNumberChanged(ScrollNumberPicker thisPicker, int number) {
				// Changing the year can leave Feb 29 in a non-leap year; the lenient Calendar then
				// rolls the date to Mar 1, and setDate shows that result.
				calendar.set(Calendar.YEAR, number);
				setDate(calendar);	
			}
		});
	}
	
	/**
	 * Gets the month that's currently selected
	 * @return the currently selected month.
	 */
	public int getMonth() {
		// This returns the zero-based Calendar month (0 is January), not the 1..12 value shown in
		// the picker.
		return calendar.get(Calendar.MONTH);
	}
	
	/**
	 * Gets the day that is currently selected.
	 * @return the currently selected day.
	 */
	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Gets the year that is currently selected.
	 * @return the currently selected year.
	 */
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Sets the layout to use on each item within the number pickers. The root of the item layout must be a TextView,
	 * which represents the text of each item within the number picker.
	 * @param layout
	 */
	public void setSpinnerItemLayout(int layout) {
		if (layout != spinnerItemLayout) {
			this.spinnerItemLayout = layout;
			// Before buildLayout the pickers do not exist, so the new layout is only stored here.
			if (initialized)
				buildLayout();
		}
	}
	
	/**
	 * Sets the layout of the labels assigned to the pickers.
	 * @param layout
	 */
	public void setLabelLayout(int layout) {
		// This setting only takes effect when buildLabelViews runs, which is not during
		// buildLayout's own setLabelLayout call.
		if (layout != labelLayout) {
			this.labelLayout = layout;
			if (initialized)
				buildLabelViews();
		}
	}
	
	/**
	 * Sets the labels above the pickers, false puts the labels below the pickers.
	 * @param above
	 */
	public void setLabelsAbove(boolean above) {
		if (labelsAbove != above) {
			labelsAbove = above;
			// This rebuilds every picker; the date is kept.
			if (initialized)
				buildLayout();	
		}
	}
	
	/**
	 * Sets the background used for the month, day, and year spinners
	 * @param resource
	 */
	public void setSpinnerBg(Integer resource) {
		// A null argument is ignored, so a background set earlier cannot be cleared this way.
		if (resource != null) {
			spinnerBackground = resource;
		
			if (monthPicker != null && dayPicker != null && yearPicker != null) {
				monthPicker.setBackgroundResource(spinnerBackground);
				dayPicker.setBackgroundResource(spinnerBackground);
				yearPicker.setBackgroundResource(spinnerBackground);
			}
		}
	}
	
	/**
	 * Sets the labels on the pickers.
	 * @param year The label of the year
	 * @param month the label of the month
	 * @param day the label of the Day.
	 */
	public void setLabels(String year, String month, String day) {
		yearLabel = year;
		monthLabel = month;
		dayLabel = day;
		
		if (initialized) {
			// The label views exist only after buildLayout has finished, which is why this is
			// guarded by initialized.
			monthLabelView.setText(monthLabel);
			dayLabelView.setText(dayLabel);
			yearLabelView.setText(yearLabel);
		}
	}
	
}
