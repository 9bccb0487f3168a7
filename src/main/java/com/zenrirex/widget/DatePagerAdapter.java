/*
 * Drives a ViewPager over a sliding window of 21 dates, spaced calendarStep units of calendarField
 * apart, with the selected date normally at the middle index 10. Subclasses build each page in
 * createPageView, and the adapter caches those views in pageViews, which runs parallel to dates.
 * When the pager settles away from index 10, the scroll-state listener moves the window one step
 * at a time and shifts the cached views with it. notifyDataSetChanged then lets getItemPosition
 * report each kept view's new index. selectDate rebuilds the whole window when the date lies
 * outside it or when forced, and the date picker dialog feeds back into selectDate.
 */
package com.zenrirex.widget;

import android.app.DatePickerDialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.zenrirex.util.Logger;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public abstract class DatePagerAdapter extends PagerAdapter {

	private SimpleDateFormat dateFormat;
	private Date[] dates;
	private Calendar calendar;
	private int calendarField;
	private int calendarStep;
	private ViewPager pager;
	private View[] pageViews;
	private int pageOffset;
	private OnDateSelectedListener listener;
	private TitlePageIndicator titleIndicator;

	public DatePagerAdapter(int calendarField, int calendarStep, SimpleDateFormat dateFormat,
			ViewPager pager, TitlePageIndicator titleIndicator, Date date) {
		super();
		this.calendarField = calendarField;
		this.calendarStep = calendarStep;
		this.titleIndicator = titleIndicator;
		this.pager = pager;
		this.dateFormat = dateFormat;
		// Both arrays hold 21 entries, and index 10 is the centre that selectDate, the indicator
		// and the shifting loops all assume.
		dates = new Date[21];
		pageViews = new View[21];
		calendar = Calendar.getInstance();

		// Update dates
		if (date == null) {
			// Both branches call selectDate with force set, so dates is filled before any page is
			// requested.
			selectToday(true, false);
		}
		else {
			selectDate(date, true, true);
		}

		// Setup pager
		pager.setAdapter(this);
		pager.setOffscreenPageLimit(1);
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// pageOffset tracks the selected index, so the idle handler knows how far the user
				// moved from the centre.
				pageOffset = position;
				onPageChanged(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Recentering waits until scrolling is idle, so the data never changes under a
				// running swipe.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Do small shifting
					if (pageOffset > 10) {
						// Each pass moves the window forward one step. With DAY_OF_MONTH and step
						// 1, settling at offset 12 runs the loop twice: the old dates[12] ends at
						// index 10 and pageOffset ends at 10.
						while (pageOffset > 10) {
							// Restarting from the old dates[1] makes it the new dates[0], so every
							// date slides down one index.
							calendar.setTime(dates[1]);
							DatePagerAdapter.truncateToField(calendarField,
									calendar);

							// Reset dates
							for (int i = 0; i < dates.length; i++) {
								dates[i] = calendar.getTime();
								calendar.add(calendarField,
										calendarStep);
							}

							// Shift pageViews
							shiftViewsLeft(pageViews);

							// The views were shifted in step with dates, so each cached view still
							// sits beside its own date.
							pageOffset--;
						}

						// Now just update the values for the given dates
						notifyDataSetChanged();
					}
					else if (pageOffset < 10) {
						// This mirrors the forward case: each pass starts from the old dates[19],
						// which becomes the new dates[20], and fills downward so every date slides
						// up one index.
						while (pageOffset < 10) {
							calendar.setTime(dates[(dates.length - 1) - 1]);
							DatePagerAdapter.truncateToField(calendarField,
									calendar);

							// Reset dates
							for (int i = dates.length - 1; i >= 0; i--) {
								dates[i] = calendar.getTime();
								calendar.add(calendarField,
										-calendarStep);
							}

							// Shift pageViews
							shiftViewsRight(pageViews);

							pageOffset++;
						}

						// Now just update the values for the given dates
						notifyDataSetChanged();
					}
				}
			}
		};
		// Setup indicator
		if (this.titleIndicator != null) {
			// The indicator starts at the centre page 10. With an indicator present, the page
			// listener and centre-tap handling are set on it instead of directly on the pager.
			titleIndicator.setViewPager(pager, 10);
			titleIndicator.setOnPageChangeListener(pageChangeListener);
			titleIndicator.setOnCenterItemClickListener(
					new TitlePageIndicator.OnCenterItemClickListener() {
						@Override
						public void onCenterItemClick(int pageIndex) {
							// Tapping the centre title opens the picker for that page's date.
							showDatePicker(pageIndex);
						}
					});
		}
		else {
			pager.setOnPageChangeListener(pageChangeListener);
		}
	}

	/**
	 * Called when a page is selected
	 *
	 * @param position
	 */
	protected void onPageChanged(int position) {
	}

	/**
	 * Called from instantiateItem only when no cached view exists for that position; the returned
	 * view is added to the pager's container.
	 */
	public abstract View createPageView(Date date);

	/**
	 * Call via tap of the indicator. Opens a {@link DatePickerDialog} unless the listener
	 * reports the date as enabled.
	 *
	 * @param position
	 */
	public void showDatePicker(int position) {
		Date date = getDate(position);
		calendar.setTime(date);
		truncateToField(calendarField, calendar);
		// isDateEnabled receives Calendar.MONTH, so January arrives as 0.
		if (getListener() == null || !getListener().isDateEnabled(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))) {
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

				// Set after the first call, so later onDateSet calls on this listener do nothing
				// and the date is selected only once per dialog.
				boolean handled;

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (!handled) {
						// The shared calendar still holds the truncated page date, so its finer
						// fields stay cleared; only year, month and day come from the picker.
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// force is true, so the window is rebuilt around the picked date even when
						// that date is already in range.
						selectDate(calendar.getTime(), true, true);
						handled = true;
					}
				}
			};
			DatePickerDialog dialog = new DatePickerDialog(titleIndicator.getContext(), listener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}
	}

	public Date getDate(int position) {
		// No range check is made; valid positions are 0 to 20.
		return dates[position];
	}

	/**
	 * Select today in the pager
	 *
	 * @param smoothScroll
	 */
	public void selectToday(boolean force, boolean smoothScroll) {
		selectDate(new Date(), force, smoothScroll);
	}

	/**
	 * Select the given date, resetting the pages around it when needed
	 *
	 * @param date
	 */
	public void selectDate(Date date, boolean force, boolean smoothScroll) {
		// Raise events
		if (getListener() != null) {
			// The listener hears every selection before any paging happens, including dates
			// already in the window and forced rebuilds.
			getListener().onDateSelected(date);
		}

		// Check to see if we need to reset dates
		calendar.setTime(date);
		// indexOf compares with Date.equals, which matches only identical millisecond values, so
		// the date is truncated the same way as the stored window before the lookup.
		truncateToField(calendarField, calendar);
		int currentIndex = Arrays.asList(dates).indexOf(calendar.getTime());
		// When the date is already in the window and force is false, the pager just moves to that
		// index, and pageOffset then follows through onPageSelected.
		if (currentIndex == -1 || force) {
			// With DAY_OF_MONTH and step 1, selecting March 15 moves back ten days, and the loop
			// fills March 5 through March 25, leaving March 15 at index 10.
			calendar.add(calendarField, -(calendarStep * 10));

			// Reset dates
			for (int i = 0; i < dates.length; i++) {
				dates[i] = calendar.getTime();
				calendar.add(calendarField, calendarStep);
			}

			// Clear pageViews
			for (int i = 0; i < pageViews.length; i++) {
				// With the cache cleared, getItemPosition returns POSITION_NONE for every old
				// page, so the pager drops them and creates fresh views for the new dates.
				pageViews[i] = null;
			}

			// Setup pager; the offset is set here too, as the page listener may not be attached yet
			pageOffset = 10;
			pager.setAdapter(this);
			pager.setCurrentItem(10, false);
			notifyDataSetChanged();

			// Run final time
			pager.post(new Runnable() {
				@Override
				public void run() {
					// The post repeats the jump to index 10 later on the UI thread, after the
					// changes above have been processed.
					pager.setCurrentItem(10, false);
				}
			});
		}
		else {
			// Date is already in range, just set offset on pager
			pager.setCurrentItem(currentIndex, smoothScroll);
		}
	}

	@Override
	public int getCount() {
		// Always 21 pages; the window slides instead of growing.
		return dates.length;
	}

	@Override
	public boolean isViewFromObject(View v, Object obj) {
		// Each page's key object is its own view, as returned by instantiateItem.
		return v.equals(obj);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View pageView = pageViews[position];
		// A view cached at this position is reused; it stays cached until destroyItem or a full
		// reset clears the slot.
		if (pageView == null) {
			// Create page view
			pageView = createPageView(dates[position]);
			pageViews[position] = pageView;
		}
		container.addView(pageView);
		return pageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
		// Clearing the slot means the view for this date is built again by createPageView if the
		// page comes back.
		pageViews[position] = null;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return dateFormat.format(dates[position]);
	}

	@Override
	public int getItemPosition(Object object) {
		// Views not found in pageViews get POSITION_NONE and are removed by the pager. These
		// include views cleared by selectDate and views pushed off an end by a shift.
		int position = POSITION_NONE;

		// Check to see if we know
		for (int i = 0; i < pageViews.length; i++) {
			View pageView = pageViews[i];
			if (object.equals(pageView)) {
				position = i;
			}
		}
		return position;
	}

	public static void shiftViewsRight(View[] pageViews) {
		// Arrays shorter than two are left unchanged.
		if (pageViews.length >= 2) {
			// Shift views to the right
			for (int i = pageViews.length - 1; i > 0; i--) {
				// Runs from the end down, so each slot is copied before it is overwritten. The
				// last view is dropped and slot 0 is emptied for a date that has no view yet.
				pageViews[i] = pageViews[i - 1];
			}
			pageViews[0] = null;
		}
	}

	public static void shiftViewsLeft(View[] pageViews) {
		if (pageViews.length >= 2) {
			// Shift views to the left
			for (int i = 0; i < pageViews.length - 1; i++) {
				// Runs upward, dropping the view at index 0 and emptying the last slot.
				pageViews[i] = pageViews[i + 1];
			}
			pageViews[pageViews.length - 1] = null;
		}
	}

	/**
	 * Clears in place every field finer than calendarField by comparing Calendar's field numbers,
	 * which rise from DAY_OF_MONTH through HOUR_OF_DAY, MINUTE and SECOND to MILLISECOND.
	 * DAY_OF_MONTH gives midnight; MONTH also sets the day to 1; HOUR_OF_DAY keeps the hour and
	 * clears the rest.
	 */
	private static void truncateToField(int calendarField, Calendar cal) {
		Logger.debug("DEBUG", "start:" + cal.getTime().toString());
		if (calendarField < Calendar.MILLISECOND) {
			cal.set(Calendar.MILLISECOND, 0);
		}
		if (calendarField < Calendar.SECOND) {
			cal.set(Calendar.SECOND, 0);
		}
		if (calendarField < Calendar.MINUTE) {
			cal.set(Calendar.MINUTE, 0);
		}
		if (calendarField < Calendar.HOUR_OF_DAY) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (calendarField < Calendar.DAY_OF_MONTH) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public static interface OnDateSelectedListener {

		public void onDateSelected(Date date);

		/**
		 * Also consulted by showDatePicker, where a true result stops the dialog from opening.
		 */
		public boolean isDateEnabled(int year, int month, int day);

	}

	public OnDateSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnDateSelectedListener listener) {
		this.listener = listener;
	}

}
