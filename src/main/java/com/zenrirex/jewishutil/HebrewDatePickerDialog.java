/*
 * A date-selection dialog with swipeable pages: a secular date picker, a Hebrew date picker and,
 * when enabled, a list of upcoming holidays, caller-supplied special days and weekly parsha names.
 * The dialog holds one shared year, month and day, and both pickers and list clicks change it
 * through setDate. setDate then pushes the new date into whichever pickers exist and redraws the
 * list's highlight. The upcoming list is built by a background task that scans the coming year.
 * The OK button reports the shared date to the listener, while the Today button reports the
 * current date and dismisses.
 */
package com.zenrirex.jewishutil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrirex.rblibv2.jewishUtil.R;
import com.zenrirex.util.ExecutorTask;
import com.zenrirex.widget.StrictScrollViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HebrewDatePickerDialog extends AlertDialog {

    /**
     * A recurring date given by Hebrew month number and day, with the label shown in the upcoming
     * list when that date falls within the scanned year.
     */
    public static class SpecialDay {
        public final int month, day;
        public final String label;

        public SpecialDay(int month, int day, String label) {
            this.month = month;
            this.day = day;
            this.label = label;
        }
    }

    /**
     * Shared by every dialog and used only for the date line of each upcoming row: abbreviated
     * weekday, abbreviated month, day and four-digit year, in the default locale read when the
     * class loads.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d yyyy", Locale.getDefault());

    private final boolean showUpcoming;
    private final boolean useJewishToday;
    private final boolean inIsrael;
    private final boolean inJerusalem;
    private final boolean ashkenazi;
    private final boolean useHebrewNames;
    private final DatePickerDialog.OnDateSetListener dateSetListener;
    private ArrayList<SpecialDay> specialDays;
    /**
     * The single selected date shared by all pages; month uses Calendar's zero-based numbering,
     * since it is compared against and filled from Calendar.MONTH.
     */
    private int day, month, year;
    /**
     * Parallel lists where index i of each describes the same entry; both are replaced with new
     * lists each time the background scan runs.
     */
    public ArrayList<String> upcomingLabels;
    public ArrayList<Date> upcomingDates;

    /**
     * Views stay null until their page is instantiated, which is why setDate checks each one
     * before using it.
     */
    private StrictScrollViewPager pager;
    private TabPageIndicator tabIndicator;
    private CustomDatePicker secularPicker;
    private CustomHebrewDatePicker hebrewPicker;
    private ListView upcomingList;

    /**
     * setDate runs after the pager is set up, so pickers that already exist are updated directly,
     * while pages created later read the stored fields when they initialise.
     */
    public HebrewDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener dateSetListener,
      int year, int month, int day, boolean showUpcoming, boolean useJewishToday, boolean inIsrael,
      boolean inJerusalem, boolean ashkenazi, boolean useHebrewNames, @Nullable ArrayList<SpecialDay> specialDays) {
        super(context);
        this.dateSetListener = dateSetListener;
        this.showUpcoming = showUpcoming;
        this.useJewishToday = useJewishToday;
        this.inIsrael = inIsrael;
        this.inJerusalem = inJerusalem;
        this.ashkenazi = ashkenazi;
        this.useHebrewNames = useHebrewNames;
        this.specialDays = specialDays;

        setUpDialog();
        setDate(year, month, day);
    }

    /**
     * All three buttons share one listener that switches on the button id. An offscreen limit of 5
     * exceeds the largest page count of 3, so every page stays alive once created and the picker
     * references stay valid.
     */
    private void setUpDialog() {
        ButtonListener buttonListener = new ButtonListener();
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), buttonListener);
        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.menu_today), buttonListener);
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), buttonListener);

        // Inflated without a parent because the dialog content is attached only through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_heb_eng_date_picker, null);
        setView(view);
        bindViews(view);

        PagerAdapter adapter = new DatePagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(0, false);
        pager.setOffscreenPageLimit(5);
        tabIndicator.setViewPager(pager);
    }

    private void bindViews(View v) {
        pager = v.findViewById(R.id.pager);
        tabIndicator = v.findViewById(R.id.tabPageIndicator);
    }

    /**
     * Stores the date first, so pages created later see it, then mirrors it into existing pickers.
     * Invalidating the adapter makes the list redraw and move its highlight to the new date.
     */
    private void setDate(int year, int month, int day) {
        this.day = day;
        this.month = month;
        this.year = year;
        if (hebrewPicker != null) {
            hebrewPicker.updateDate(year, month, day);
        }
        if (secularPicker != null) {
            secularPicker.setDate(year, month, day);
        }
        if (upcomingList != null && upcomingList.getAdapter() != null) {
            ((UpcomingAdapter) upcomingList.getAdapter()).notifyDataSetInvalidated();
        }
    }

    private class DatePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page 0 is the secular picker, page 1 the Hebrew picker, and page 2, the upcoming
            // list, exists only when showUpcoming is set.
            return showUpcoming ? 3 : 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity with the view
            // is the match.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View rootView;
            switch (position) {
                case 1: {
                    rootView = inflater.inflate(R.layout.page_hebrew_date_picker, container, false);
                    bindHebrewPicker((CustomHebrewDatePicker) rootView);
                    break;
                }
                case 2: {
                    ListView listView = new ListView(getContext());
                    loadUpcoming(listView);
                    rootView = listView;
                    break;
                }
                // Any position other than 1 or 2 falls through to the secular picker.
                default:
                case 0: {
                    rootView = inflater.inflate(R.layout.page_date_picker, container, false);
                    bindSecularPicker((CustomDatePicker) rootView);
                    break;
                }
            }
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 get a null title.
            String label = null;
            switch (position) {
                case 0:
                    label = getContext().getString(R.string.secular);
                    break;
                case 1:
                    label = getContext().getString(R.string.hebrew);
                    break;
                case 2:
                    label = getContext().getString(R.string.upcoming);
                    break;
            }
            return label;
        }

        /**
         * Seeds the picker with the shared date; its change listener routes every edit through
         * setDate so the other pages follow.
         */
        private void bindSecularPicker(CustomDatePicker customDatePicker) {
            secularPicker = customDatePicker;
            secularPicker.init(year, month, day, new CustomDatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    setDate(year, monthOfYear, dayOfMonth);
                }
            });
        }

        /**
         * Same wiring as the secular picker: the Hebrew picker is seeded with the shared fields
         * and reports changes through setDate.
         */
        private void bindHebrewPicker(CustomHebrewDatePicker customHebrewDatePicker) {
            hebrewPicker = customHebrewDatePicker;
            hebrewPicker.init(year, month, day, new CustomHebrewDatePicker.OnHebrewDateChangedListener() {

                @Override
                public void onHebrewDateChanged(CustomHebrewDatePicker view, int year, int monthOfYear,
                  int dayOfMonth) {
                    setDate(year, monthOfYear, dayOfMonth);
                }
            });
        }
    }

    /**
     * Keeps the list in a field so setDate can refresh it later. The scan advances the calendar
     * before checking each day, so today is skipped and the 365 checked days run from tomorrow to
     * today plus 365. For each day, matching special days come first, then holidays, then the
     * Saturday parsha.
     */
    private void loadUpcoming(final ListView listView) {
        this.upcomingList = listView;
        ExecutorTask task = new ExecutorTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Calendar today = HebrewCalendarHelper.today();
                HebrewDate hd = new HebrewDate();
                WeeklyParsha parsha = new WeeklyParsha();
                hd.setInIsrael(inIsrael);
                hd.setInJerusalem(inJerusalem);
                hd.setAshkenazi(ashkenazi);
                hd.setHebrewText(useHebrewNames);
                upcomingLabels = new ArrayList<>();
                upcomingDates = new ArrayList<>();
                // The calendar is advanced in place on every pass, so each date added must be a
                // separate snapshot taken with getTime.
                for (int i = 0; i < 365; i++) {
                    today.add(Calendar.DAY_OF_MONTH, 1);
                    hd.setCalendar(today);
                    if (specialDays != null) {
                        for (SpecialDay day : specialDays) {
                            // Besides an exact match, a special day in month 12 or 13 also matches
                            // days in month 11, and one in month 11 also matches days in month 13.
                            // For example, a special day with month 13 and day 14 is listed on a
                            // day whose hebrewMonth is 11 and hebrewDayOfMonth is 14.
                            if (hd.hebrewMonth == day.month
                              || (day.month == 12 && hd.hebrewMonth == 11)
                              || (day.month == 13 && hd.hebrewMonth == 11)
                              || (day.month == 11 && hd.hebrewMonth == 13)) {
                                if (hd.hebrewDayOfMonth == day.day) {
                                    upcomingLabels.add(day.label);
                                    upcomingDates.add(today.getTime());
                                }
                            }
                        }
                    }

                    List<String> holidays = hd.getHolidays();
                    if (holidays.size() > 0) {
                        for (String holiday : holidays) {
                            upcomingLabels.add(holiday);
                            upcomingDates.add(today.getTime());
                        }
                    }
                    // The parsha is listed only on Saturdays and only when getName returns a name.
                    // The Hebrew name is then chosen when useHebrewNames is set, without its own
                    // null check.
                    if (hd.dayOfWeek == Calendar.SATURDAY) {
                        parsha.setDate(hd);
                        String english = parsha.getName();
                        String hebrew = parsha.getHebrewName();
                        if (english != null) {
                            upcomingLabels.add(useHebrewNames ? hebrew : english);
                            upcomingDates.add(today.getTime());
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The adapter is created only after the scan finishes, so getCount and getView
                // read fully built lists.
                upcomingList.setAdapter(new UpcomingAdapter());
                upcomingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked position indexes both parallel lists. The stored date is
                        // split back into year, zero-based month and day, and setDate then updates
                        // the pickers and the highlight.
                        Date date = upcomingDates.get(position);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                          calendar.get(Calendar.DAY_OF_MONTH));
                    }
                });
            }
        };

        // The task takes no real input; a single null parameter is passed.
        task.startTask(new Void[]{null});
    }

    /**
     * Built with no backing list and no layout resource; getCount and getView are overridden to
     * read the dialog's parallel lists directly.
     */
    private class UpcomingAdapter extends ArrayAdapter<String> {
        /**
         * A single calendar is reused for every row to split its date into fields for the
         * highlight check.
         */
        private final Calendar calendar = Calendar.getInstance();
        private final int highlightColor;
        private final int plainColor;

        public UpcomingAdapter() {
            super(HebrewDatePickerDialog.this.getContext(), 0);
            highlightColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
            plainColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
        }

        @Override
        public int getCount() {
            return upcomingLabels.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and the background is set in both branches below so a recycled
            // row never keeps an earlier highlight.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                  .inflate(R.layout.item_date_picker_upcoming, parent, false);
            }
            TextView title = convertView.findViewById(R.id.text1);
            TextView desc = convertView.findViewById(R.id.text2);
            title.setText(upcomingLabels.get(position));
            desc.setText(dateFormat.format(upcomingDates.get(position)));
            calendar.setTime(upcomingDates.get(position));
            // A row is highlighted when its date, read in the default time zone, has the same day,
            // zero-based month and year as the current selection.
            if (calendar.get(Calendar.DAY_OF_MONTH) == day
              && calendar.get(Calendar.MONTH) == month
              && calendar.get(Calendar.YEAR) == year) {
                convertView.setBackgroundColor(highlightColor);
            } else {
                convertView.setBackgroundColor(plainColor);
            }
            return convertView;
        }
    }

    private class ButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_NEUTRAL: {
                    // today
                    Calendar calendar;
                    if (useJewishToday)
                        calendar = HebrewCalendarHelper.today();
                    else
                        calendar = Calendar.getInstance();
                    if (dateSetListener != null) {
                        dateSetListener.onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                          calendar.get(Calendar.DAY_OF_MONTH));
                        dismiss();
                    }
                    break;
                }
                case BUTTON_POSITIVE:
                    if (dateSetListener != null)
                        dateSetListener.onDateSet(null, year, month, day);
                    break;
            }
        }
    }
}
