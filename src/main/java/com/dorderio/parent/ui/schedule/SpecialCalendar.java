/*
 * Two helpers on java.util.Calendar; each clears a new instance and sets day 1 of the month, so no
 * time of day or leftover field affects the answer.
 */
package com.dorderio.parent.ui.schedule;

import java.util.Calendar;

/**
 * 月历计算，月份从 1 开始
 */
public class SpecialCalendar {

	/** 某月的天数 */
	public int getDaysOfMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** 某月1号是星期几：0 为星期日，6 为星期六 */
	public int getWeekdayOfMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
