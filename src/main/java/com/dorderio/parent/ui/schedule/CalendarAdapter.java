/*
 * Lays out one month as a seven-column grid. The constructor folds the year and month offsets into
 * a single month count to find the shown month, then asks SpecialCalendar for the weekday of its
 * first day and its length. getCount rounds the cells up to whole weeks, getDateByClickItem turns
 * a grid position into a DayNumber that can spill into the neighbouring months, and getView styles
 * each cell from that date. preView, recoverStyle, setCurrentBackground and setCheckedBackground
 * let the caller restyle cells after taps.
 */
package com.dorderio.parent.ui.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.DensityHelper;

/**
 * 月历格子：显示 year_c 年 month_c 月之后 jumpYear 年 jumpMonth 个月的那个月，按星期日到星期六排，
 * 首尾用上月和下月的日子补满一周（灰色）。显示的月就是 month_c 时，day_c 那格为“当天”样式（preView）。
 */
public class CalendarAdapter extends BaseAdapter {

	/**
	 * A plain year, month and day value; getDateByClickItem builds one for each cell.
	 */
	public class DayNumber {
		private int year;
		private int month;
		private int day;

		DayNumber(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public int getYear() {
			return year;
		}

		public int getMonth() {
			return month;
		}

		public int getDay() {
			return day;
		}
	}

	/** 当天（day_c）所在的格子，不在显示的月内时为 null */
	public View preView = null;
	private Context context;
	private Resources res;
	private int showYear;
	private int showMonth;
	/**
	 * Stays -1 unless the shown month is month_c, and no cell has day -1, so then no cell gets the
	 * today style.
	 */
	private int currentDay = -1;
	private int firstWeekday;
	private int daysOfMonth;
	private int daysOfPrevMonth;

	public CalendarAdapter(Context context, Activity activity, Resources rs, int jumpMonth, int jumpYear,
			int year_c, int month_c, int day_c) {
		this.context = context;
		this.res = rs;
		// Counting months from year zero makes carries work: year_c 10, month_c 11, jumpMonth 3
		// give 133 months, so showYear 11 and showMonth 133 % 12 + 1 = 2.
		int months = (year_c + jumpYear) * 12 + month_c - 1 + jumpMonth;
		showYear = months / 12;
		showMonth = months % 12 + 1;
		if (showYear == year_c && showMonth == month_c) {
			currentDay = day_c;
		}
		SpecialCalendar sc = new SpecialCalendar();
		firstWeekday = sc.getWeekdayOfMonth(showYear, showMonth);
		daysOfMonth = sc.getDaysOfMonth(showYear, showMonth);
		// January's previous month is December, which always has 31 days, so the year never has to
		// step back here.
		daysOfPrevMonth = showMonth == 1 ? 31 : sc.getDaysOfMonth(showYear, showMonth - 1);
	}

	@Override
	public int getCount() {
		// Rounds the leading blanks plus the month's days up to whole weeks: firstWeekday 5 and 30
		// days give (5 + 30 + 6) / 7 * 7 = 35 cells.
		return (firstWeekday + daysOfMonth + 6) / 7 * 7;
	}

	@Override
	public Object getItem(int position) {
		return getDateByClickItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 格子对应的日期，月份从 1 开始 */
	public DayNumber getDateByClickItem(int position) {
		// Leading cells count back from the end of the previous month: firstWeekday 3 with a
		// 30-day previous month gives 28, 29 and 30 for positions 0 to 2.
		if (position < firstWeekday) {
			return showMonth == 1 ? new DayNumber(showYear - 1, 12, daysOfPrevMonth - firstWeekday + 1 + position)
					: new DayNumber(showYear, showMonth - 1, daysOfPrevMonth - firstWeekday + 1 + position);
		}
		// Days beyond daysOfMonth are trailing cells, numbered again from 1 in the next month.
		int day = position - firstWeekday + 1;
		if (day <= daysOfMonth) {
			return new DayNumber(showYear, showMonth, day);
		}
		return showMonth == 12 ? new DayNumber(showYear + 1, 1, day - daysOfMonth)
				: new DayNumber(showYear, showMonth + 1, day - daysOfMonth);
	}

	public int getShowYear() {
		return showYear;
	}

	public int getShowMonth() {
		return showMonth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a recycled TextView is reused; anything else is replaced by a new TextView.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				DensityHelper.dip2px(context, 40)));
		view.setGravity(Gravity.CENTER);
		DayNumber date = getDateByClickItem(position);
		view.setText(String.valueOf(date.getDay()));
		// The other-month test comes first, so a neighbouring month's cell whose number equals
		// currentDay is not styled as today.
		if (date.getMonth() != showMonth) {
			view.setTextColor(Color.parseColor("#BBBBBB"));
			view.setBackgroundColor(Color.WHITE);
		} else if (date.getDay() == currentDay) {
			setCurrentBackground(view);
			// Holds the last today cell drawn, so it follows the latest view when getView runs
			// again.
			preView = view;
		} else {
			view.setTextColor(Color.BLACK);
			view.setBackgroundColor(Color.WHITE);
		}
		return view;
	}

	/**
	 * 恢复上次点中的格子：position 为 {格子位置, 日, 该月1号的星期}，是当天的格子时恢复“当天”样式
	 */
	public void recoverStyle(View view, int[] position) {
		// Both the day and the month's first weekday must match before the today style comes back;
		// otherwise the cell returns to plain black on white.
		if (position[1] == currentDay && position[2] == firstWeekday) {
			setCurrentBackground(view);
		} else {
			((TextView) view).setTextColor(Color.BLACK);
			view.setBackgroundColor(Color.WHITE);
		}
	}

	/** “当天”样式 */
	public void setCurrentBackground(View view) {
		((TextView) view).setTextColor(Color.WHITE);
		view.setBackgroundColor(res.getColor(R.color.holo_blue_light));
	}

	/** 点中的样式 */
	public void setCheckedBackground(View view) {
		((TextView) view).setTextColor(Color.BLACK);
		view.setBackgroundColor(res.getColor(R.color.holo_orange_light));
	}
}
