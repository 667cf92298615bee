/*
 * Drives the date and time wheels of a picker view and reads the choice back as text.
 * initDateTimePicker must run first: it looks up every wheel and sets startYear, to which the year
 * wheel's index is added. A change of year or month rebuilds the day wheel for that month.
 */
package com.fensatec.iplug.widget;

import android.view.View;

import com.fensatec.iplug.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择器: the year, month, day, hour and minute wheels inside a time picker view.
 */
public class WheelMain {

	private static final int YEAR_COUNT = 10;
	public int screenheight;
	private final View view;
	private final boolean hasSelectTime;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	private int startYear;

	public WheelMain(View view, boolean hasSelectTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	/**
	 * numbers(1, 12) gives "01" to "12"; four-digit years pass through unchanged.
	 */
	private static String[] numbers(int from, int count) {
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = String.format(Locale.US, "%02d", from + i);
		}
		return items;
	}

	/** month is zero-based, as Calendar.MONTH gives it. */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		startYear = year;
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new ArrayWheelAdapter<String>(numbers(year, YEAR_COUNT)));
		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new ArrayWheelAdapter<String>(numbers(1, 12)));
		wv_month.setCurrentItem(month);
		wv_day = (WheelView) view.findViewById(R.id.day);
		setDays();
		wv_day.setCurrentItem(day - 1);
		OnWheelChangedListener dayCount = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				setDays();
			}
		};
		// Added only now: had it been on wv_month at its setCurrentItem above, setDays would have
		// run with wv_day still null.
		wv_year.addChangingListener(dayCount);
		wv_month.addChangingListener(dayCount);

		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_hours.setAdapter(new ArrayWheelAdapter<String>(numbers(0, 24)));
		wv_hours.setCurrentItem(hour);
		wv_mins = (WheelView) view.findViewById(R.id.min);
		wv_mins.setAdapter(new ArrayWheelAdapter<String>(numbers(0, 60)));
		wv_mins.setCurrentItem(minute);
		// The hidden wheels are still filled, and getTime then leaves them out.
		if (!hasSelectTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}

		// Three hundredths of screenheight, e.g. 1920 gives 57.6; left at 0, each wheel sizes its
		// text from its row height instead.
		float textSize = screenheight / 100f * 3;
		WheelView[] wheels = {wv_year, wv_month, wv_day, wv_hours, wv_mins};
		for (WheelView wheel : wheels) {
			wheel.setTextSize(textSize);
		}
	}

	/** Gives the day wheel as many days as the chosen month has, keeping the day if it can. */
	private void setDays() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(startYear + wv_year.getCurrentItem(), wv_month.getCurrentItem(), 1);
		// Read before setAdapter resets it to 0, then clamped by setCurrentItem: day index 30
		// becomes the last day of a shorter month.
		int day = wv_day.getCurrentItem();
		wv_day.setAdapter(new ArrayWheelAdapter<String>(numbers(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH))));
		wv_day.setCurrentItem(day);
	}

	/** The chosen time as "yyyy-MM-dd HH:mm". */
	public String getTime() {
		StringBuilder sb = new StringBuilder();
		// The year is computed from startYear, not read from the wheel's text; month and day use
		// their padded texts, e.g. "03".
		sb.append(startYear + wv_year.getCurrentItem()).append("-")
				.append(wv_month.getAdapter().getItem(wv_month.getCurrentItem())).append("-")
				.append(wv_day.getAdapter().getItem(wv_day.getCurrentItem()));
		if (hasSelectTime) {
			sb.append(" ").append(wv_hours.getAdapter().getItem(wv_hours.getCurrentItem())).append(":")
					.append(wv_mins.getAdapter().getItem(wv_mins.getCurrentItem()));
		}
		return sb.toString();
	}
}
