/*
 * Shows a time picker as three weighted columns: a labelled hour scroller over 1–12, a labelled
 * minute scroller over 0–59 printed with two digits, and a tappable AM/PM pair under a blank
 * spacer label. The constructor only stores defaults. buildViews() must run before setTime or
 * setDisplayedTime, because those write into the child views it creates. Every change, whether
 * from code, the scrollers or the taps, goes through setDisplayedTime, which keeps the 12-hour
 * fields and the widgets in step, and getHour24() converts back. Once the first build is done, the
 * layout setters rebuild everything.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;

import java.text.DecimalFormat;
import java.util.Calendar;

@Deprecated
public class ScrollTimePicker extends LinearLayout {

	/**
	 * Inflated for each scroller item and for the AM and PM views, which are cast to TextView, so
	 * its root must be a TextView.
	 */
	private int spinnerItemLayout;
	/**
	 * Inflated for the three column labels and cast to TextView, so its root must be a TextView.
	 */
	private int labelLayout;

	/**
	 * Background resource for both scrollers and the AM/PM views; null leaves their inflated
	 * backgrounds.
	 */
	private Integer spinnerBg;
	private String hourLabel;
	private String minuteLabel;

	private ScrollNumberPicker hourPicker;
	private ScrollNumberPicker minutePicker;
	private TextView amView;
	private TextView pmView;

	private LinearLayout hourColumn;
	private LinearLayout minuteColumn;
	private LinearLayout amPmRow;
	private LinearLayout amPmColumn;

	private TextView hourView;
	private TextView minuteView;
	private TextView spacerView;

	/**
	 * Text of the label over the AM/PM row, so that column also has a label row above its control,
	 * like the other two.
	 */
	private String spacerText = "    ";
	/**
	 * False until the first buildViews() finishes; while false, the layout setters only store
	 * values, setLabels skips the label views, and buildViews takes the device clock instead of
	 * the stored time.
	 */
	private boolean ready;
	private boolean isAm;
	private int currentHour;
	private int currentMinute;

	public ScrollTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	private void initDefaults() {
		spinnerItemLayout = R.layout.rblib_number_picker_item;
		labelLayout = R.layout.rblib_number_picker_label;
		spinnerBg = null;
		hourLabel = "Hour";
		minuteLabel = "Minute";
	}

	public void buildViews() {
		hourPicker = new ScrollNumberPicker(getContext());
		minutePicker = new ScrollNumberPicker(getContext());
		minutePicker.setDecimalFormat(new DecimalFormat("00"));
		setLabelLayout(labelLayout);
		hourColumn = new LinearLayout(getContext());
		minuteColumn = new LinearLayout(getContext());
		amPmColumn = new LinearLayout(getContext());
		amPmRow = new LinearLayout(getContext());

		amView = (TextView) LayoutInflater.from(getContext()).inflate(spinnerItemLayout, null);
		pmView = (TextView) LayoutInflater.from(getContext()).inflate(spinnerItemLayout, null);
		amView.setText("AM");
		pmView.setText("PM");

		amPmRow.setOrientation(LinearLayout.HORIZONTAL);
		setOrientation(LinearLayout.HORIZONTAL);
		hourColumn.setOrientation(LinearLayout.VERTICAL);
		minuteColumn.setOrientation(LinearLayout.VERTICAL);
		amPmColumn.setOrientation(LinearLayout.VERTICAL);

		// Width 0 with weights 2, 2 and 3 shares the width left after the 10 px margins 2/7, 2/7
		// and 3/7; on 760 px, 700 remain, giving 200, 200 and 300.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2);
		params.setMargins(10, 10, 10, 10);
		hourColumn.setLayoutParams(params);
		minuteColumn.setLayoutParams(params);
		params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3);
		params.setMargins(10, 10, 10, 10);
		amPmColumn.setLayoutParams(params);


		hourPicker.configure(spinnerItemLayout, 1, 12, true);
		minutePicker.configure(spinnerItemLayout, 0, 59, true);

		// Height 0 with weight 4 lets each scroller and the AM/PM row fill the height left under
		// its wrap-content label, which has no weight.
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4);
		hourPicker.setLayoutParams(params);
		minutePicker.setLayoutParams(params);
		amPmRow.setLayoutParams(params);

		params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		amView.setLayoutParams(params);
		pmView.setLayoutParams(params);

		amPmRow.addView(amView);
		amPmRow.addView(pmView);

		setSpinnerBg(spinnerBg);

		Calendar c = Calendar.getInstance();
		// Starts on the device's current time, converted to 12-hour form by setTime(). A rebuild
		// keeps the time already shown.
		if (ready) {
			setDisplayedTime(currentHour, currentMinute, isAm);
		}
		else {
			setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		}


		hourPicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
			@Override
			public void onNumberChanged(ScrollNumberPicker scrollNumberPicker, int hour) {
				setDisplayedTime(hour, currentMinute, isAm);
			}
		});

		minutePicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
			@Override
			public void onNumberChanged(ScrollNumberPicker scrollNumberPicker, int minute) {
				setDisplayedTime(currentHour, minute, isAm);
			}
		});

		amView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				amView.setSelected(true);
				pmView.setSelected(false);
				setDisplayedTime(currentHour, currentMinute, true);
			}
		});

		pmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				amView.setSelected(false);
				pmView.setSelected(true);
				setDisplayedTime(currentHour, currentMinute, false);
			}
		});

		// On the first build ready is false, so setLabels only stores the texts and layoutLabels
		// writes them into the fresh label views.
		setLabels(hourLabel, minuteLabel);
		layoutLabels();

		// Set last, so the setters called during the build only store values and never start a
		// nested rebuild.
		ready = true;
	}

	/**
	 * Drops this view's old columns and refills the current ones with newly inflated labels: each
	 * label sits above its scroller, and the spacer sits above the AM/PM row.
	 */
	private void layoutLabels() {
		removeAllViews();
		hourColumn.removeAllViews();
		minuteColumn.removeAllViews();
		amPmColumn.removeAllViews();

		hourView = (TextView) LayoutInflater.from(getContext()).inflate(labelLayout, null);
		minuteView = (TextView) LayoutInflater.from(getContext()).inflate(labelLayout, null);
		spacerView = (TextView) LayoutInflater.from(getContext()).inflate(labelLayout, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hourView.setLayoutParams(params);
		minuteView.setLayoutParams(params);
		spacerView.setLayoutParams(params);

		// A drag on a label goes to that scroller's list, so the list scrolls as if it were
		// touched directly; returning true consumes the event.
		hourView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hourPicker.getListView().onTouchEvent(motionEvent);
				return true;
			}
		});

		minuteView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				minutePicker.getListView().onTouchEvent(motionEvent);
				return true;
			}
		});

		hourView.setText(hourLabel);
		minuteView.setText(minuteLabel);
		spacerView.setText(spacerText);

		hourColumn.addView(hourView);
		hourColumn.addView(hourPicker);
		minuteColumn.addView(minuteView);
		minuteColumn.addView(minutePicker);
		amPmColumn.addView(spacerView);
		amPmColumn.addView(amPmRow);

		addView(hourColumn);
		addView(minuteColumn);
		addView(amPmColumn);
	}

	/**
	 * Converts 24-hour input to 12-hour form: 0 becomes 12 AM, 12 becomes 12 PM, and 13 becomes 1
	 * PM. Neither argument is range-checked.
	 */
	public void setTime(int hourOfDay, int minute) {
		boolean isAm;
		if (hourOfDay >= 12) {
			hourOfDay -= 12;
			isAm = false;
		}
		else {
			isAm = true;
		}
		if (hourOfDay < 1) {
			hourOfDay = 12;
		}

		setDisplayedTime(hourOfDay, minute, isAm);
	}

	public void setDisplayedTime(int hour, int minute, boolean isAm) {
		this.isAm = isAm;
		this.currentHour = hour;
		this.currentMinute = minute;
		amView.setSelected(this.isAm);
		pmView.setSelected(!this.isAm);
		hourPicker.setCurrentNumber(hour);
		minutePicker.setCurrentNumber(minute);
	}

	/**
	 * Maps back to 0–23: 12 AM gives 0, 9 AM gives 9, 12 PM gives 12, and 3 PM gives 15.
	 */
	public int getHour24() {
		int hour;
		if (isAm) {
			hour = currentHour;
			if (currentHour == 12) {
				hour = 0;
			}
		}
		else {
			if (currentHour == 12) {
				hour = 12;
			}
			else {
				hour = currentHour + 12;
			}
		}
		return hour;
	}

	public int getMinute() {
		return currentMinute;
	}

	/**
	 * A different layout rebuilds all views once built; before that, the value is only stored for
	 * buildViews.
	 */
	public void setSpinnerItemLayout(int spinnerItem) {
		if (spinnerItem != spinnerItemLayout) {
			spinnerItemLayout = spinnerItem;

			if (ready) {
				buildViews();
			}
		}
	}

	public void setLabelLayout(int labelLayout) {
		if (labelLayout != this.labelLayout) {
			this.labelLayout = labelLayout;

			if (ready) {
				buildViews();
			}

		}
	}

	/**
	 * A null argument is ignored, so a background once set is never cleared here. The value is
	 * stored before the views are checked, so buildViews applies it later.
	 */
	public void setSpinnerBg(Integer spinnerBg) {
		if (spinnerBg != null) {
			this.spinnerBg = spinnerBg;

			if (hourPicker == null || minutePicker == null || amView == null || pmView == null) {
				return;
			}

			hourPicker.setBackgroundResource(this.spinnerBg);
			minutePicker.setBackgroundResource(this.spinnerBg);
			amView.setBackgroundResource(this.spinnerBg);
			pmView.setBackgroundResource(this.spinnerBg);
		}
	}

	/**
	 * Before the first build only the fields change; after it, the existing label views are
	 * updated in place.
	 */
	public void setLabels(String hour, String minute) {
		this.minuteLabel = minute;
		this.hourLabel = hour;

		if (ready) {
			hourView.setText(hourLabel);
			minuteView.setText(minuteLabel);
			spacerView.setText(spacerText);
		}
	}
}
