/*
 * Adds or subtracts one hour on a Calendar according to where its date falls in a yearly window,
 * from the last Sunday of March at 01:00 to the last Sunday of October at 02:00. setDstTime
 * records the hour and minute, asks getJudgeDST for a 0, 1 or 2 code when flag is set, and adjusts
 * the very Calendar it was given. The results stay in the static fields for other code to read.
 */
package com.calvirio.it500.dst;

import java.util.Calendar;

public class DstClient {
	public static Calendar calendar;//日历
	public static int hour;//小时数
	public static int minute;//分钟数
	/**
	 * 
	 * Description:设置小时数（用于判断夏令时）.<br>
	 * 
	 * @param mCalendar
	 * @param flag
	 * 
	 */
	public static void setDstTime(Calendar mCalendar, boolean flag) {
		// This keeps a reference, not a copy, so the hour change below also alters the caller's
		// Calendar.
		calendar = mCalendar;
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		if (flag) {
			int dat = getJudgeDST(mCalendar);
			if (dat == 1) {// 往前
				// At 23 this gives 24; the lenient Calendar rolls to 0 on the next day, and hour is
				// read back from it below.
				hour++;
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				
			} else if (dat == 2) {// 往后
				hour--;
				calendar.set(Calendar.HOUR_OF_DAY, hour);

			}
			// Reading the hour back normalises rollover: with code 2 at hour 0, setting -1 moves
			// the Calendar to 23 on the previous day.
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			
		} 
		System.out.println("dst hour = " + hour);
		System.out.println("dst min = " + minute);
		
	}

	/**
	 * 判断当前日历是否在夏令时范围 用于判断夏令时
	 * 
	 * @return 0:不在范围内 1:处于夏令时 2：处于非夏令时
	 */
	private static int getJudgeDST(Calendar calendar) {
		int dat = 0;
		Calendar beginCal = Calendar.getInstance();
		// Only the month is kept from this date; the day-of-week fields set next decide the day,
		// and MILLISECOND keeps its value from getInstance().
		beginCal.set(calendar.get(Calendar.YEAR), Calendar.MARCH, 0);
		beginCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		beginCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);// 该月最后一个星期天
		beginCal.set(Calendar.HOUR_OF_DAY, 1);
		beginCal.set(Calendar.MINUTE, 0);
		beginCal.set(Calendar.SECOND, 0);

		Calendar endCal = Calendar.getInstance();
		endCal.set(calendar.get(Calendar.YEAR), Calendar.OCTOBER, 0);
		endCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		endCal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1); // 该月最后一个星期天
		endCal.set(Calendar.HOUR_OF_DAY, 2);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.SECOND, 0);
		boolean isBeforeBegin = calendar.before(beginCal);
		boolean isAfterEnd = calendar.after(endCal);
		boolean isAfterBegin = calendar.after(beginCal);
		boolean isBeforeEnd = calendar.before(endCal);
		boolean isEqualBegin = calendar.equals(beginCal);
		boolean isEqualEnd = calendar.equals(endCal);
		// Example: 10 July 14:30 gives 1, so hour becomes 15; 20 December 14:30 gives 2, so hour
		// becomes 13; 10 January gives 0, so hour stays 14.
		if (isBeforeBegin) {// 如果是比较早的日期
			dat = 0;
		} else if (isAfterEnd || isEqualEnd) {// 比较晚的时间
			dat = 2;
		} else if ((isAfterBegin & isBeforeEnd) || isEqualBegin) {// 中间时间
			dat = 1;
		}
		return dat;
	}

}
