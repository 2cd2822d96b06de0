/*
 * Shows a date-picker dialog and writes the chosen date into an EditText of the constructor's
 * activity, keeping the year, month and day for later reads. makeDatePickerDialog builds a dialog
 * that opens on today and uses the shared listener. When the user confirms, the listener pulls a
 * future date back to today, stores the three fields and writes the text as year-month-day with a
 * one-based month. The static limits are shared by every instance and are refreshed from the clock
 * on each pick. asDate turns the stored fields into a java.sql.Date.
 */
package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import java.sql.Date;
import java.util.Calendar;

public class DatePickerHelper {

    /**
     * These limits hold today's date. They are read when the class loads and again for each
     * picked date.
     */
    static int maxYear = Calendar.getInstance().get(Calendar.YEAR);
    static int maxMonthOfYear = Calendar.getInstance().get(Calendar.MONTH);
    static int maxDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /**
     * makeDatePickerDialog passes this listener to each dialog it builds, and getListener returns
     * it, so other dialogs can also fill the same field.
     */
    private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Pull a date after today back to the current date limits
            Calendar now = Calendar.getInstance();
            maxYear = now.get(Calendar.YEAR);
            maxMonthOfYear = now.get(Calendar.MONTH);
            maxDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
            // The month test applies only in the current year, and the day test only in the
            // current year and month. For example, if today is month 5 of year Y, a pick of month
            // 6 in year Y meets the second test and becomes today's date.
            if (year > maxYear || (monthOfYear > maxMonthOfYear && year == maxYear) || (dayOfMonth > maxDayOfMonth && year == maxYear && monthOfYear == maxMonthOfYear)) {
                // The whole date becomes today's date.
                year = maxYear;
                dayOfMonth = maxDayOfMonth;
                monthOfYear = maxMonthOfYear;
            }
            DatePickerHelper.this.year = year;
            // The stored month stays zero-based, as Calendar gives it; only the text below adds
            // one, so month 0 shows as 01.
            month = monthOfYear;
            day = dayOfMonth;
            ((EditText)activity.findViewById(id)).setText(String.format("%04d-%02d-%02d", year, month + 1, day));
        }
    };

    private final Activity activity;
    /**
     * The view id of the EditText; the view is looked up again in the activity on each pick.
     */
    private final int id;

    public DatePickerHelper(Activity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    /**
     * The most recently built dialog; each call to makeDatePickerDialog replaces it.
     */
    private DatePickerDialog dialog;

    /**
     * All three fields are 0 until the first pick, which is the state asDate treats as no date.
     */
    private int year;
    private int month;
    private int day;

    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }

    public Date asDate() {
        // Before any pick, year, month and day are all 0, so the test holds and null is returned.
        // Otherwise the deprecated constructor takes the year minus 1900 and a zero-based month,
        // which matches the stored fields.
        return year < 1900 && month == 0 && day == 0 ? null : new Date(year - 1900, month, day);
    }

	/**
	 * The dialog belongs to the activity passed here, while the text still goes to the
	 * constructor's activity. Passing null for dialogDatePicker throws NullPointerException when
	 * the value is unboxed in the test.
	 */
	public DatePickerDialog makeDatePickerDialog(Activity activity, Boolean dialogDatePicker)
	{
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);

		dialog = new DatePickerDialog(activity, listener, y, m, d);
		// Setting the latest date to now stops the picker from offering future days.
		dialog.getDatePicker().setMaxDate(new java.util.Date().getTime());
		
		// Otherwise only dates at least 13 years back can be picked
		if (!dialogDatePicker) {
			// Keeps today's month and day but goes 13 years back, so the picker allows nothing
			// later than today minus 13 years.
			c.set(y - 13, m, d);
            dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
		}
		
		return dialog;
	}

    public DatePickerDialog.OnDateSetListener getListener() {
        return listener;
    }

}
