/*
 * Works out where the current time falls relative to a configured holiday window. getHolidayFlag
 * reads the holiday option, start and end values from CommandManagement's device value list.
 * setHolidayValue parses the start and end into the static fromTime and toTime Calendars.
 * getHolidayFlag then compares those with the time taken from NtpClient, field by field from year
 * down to minute. fromTime and toTime are shared across calls and are only overwritten by a
 * non-empty value, so an empty start or end keeps the previous setting, or the class-load time on
 * the first call.
 */
package com.calvirio.it500.constant;

import com.calvirio.it500.manager.CommandManagement;
import com.calvirio.it500.manager.Msg;
import com.calvirio.it500.ntp.NtpClient;

import java.util.Calendar;

public class HolidayConstant {
	
	/**
	 * Replaced on each enabled call to getHolidayFlag with the Calendar held in
	 * NtpClient.calendar.
	 */
	private static Calendar currentTime = null;
	/**
	 * Seeded with the class-load time; setHolidayValue changes only the year, month, day, hour and
	 * minute fields.
	 */
	private static Calendar fromTime = Calendar.getInstance();
	private static Calendar toTime = Calendar.getInstance();

	private static String getAttributeValue(String name) {
		return CommandManagement.getValueFromDevValueList(name);
	}
	
	
	
	/**
	 * The value must begin with 12 digits in year(4) month(2) day(2) hour(2) minute(2) order. A
	 * shorter string or a non-digit throws, and getHolidayFlag's catch turns that into 0. A null
	 * or empty value leaves the Calendars untouched. A msgName matching neither attribute is
	 * parsed and then discarded.
	 */
	private static void setHolidayValue(String value, String msgName) {
		if(value != null && !value.equals("")) {
			int year = Integer.parseInt(value.substring(0, 4));
			int month = Integer.parseInt(value.substring(4, 6));
			int day = Integer.parseInt(value.substring(6, 8));
			int hour = Integer.parseInt(value.substring(8, 10));
			int min = Integer.parseInt(value.substring(10, 12));
			if(msgName.equals(Msg.ATR.holidaystart.toString())) {
				// The string month is 1-based and Calendar months are 0-based, so 1 is subtracted.
				fromTime.set(year, month-1, day, hour, min);
			} 
			else if(msgName.equals(Msg.ATR.holidayend.toString())) {
				toTime.set(year, month-1, day, hour, min);
			}
		}
	}
	
	// 0: holiday off or unknown, 1: during holiday, 2: before holiday, 3: after holiday
	public static int getHolidayFlag() {
		try {
			String holidayOption = getAttributeValue(Msg.ATR.holidayoption.toString());
	       
	        // Only the exact string "1" enables the check. A null option throws inside the try and
	        // also yields 0.
	        if(!holidayOption.equals("1")) {
	        	return 0;
	        } 
	        else {
		        String holidayStart = getAttributeValue(Msg.ATR.holidaystart.toString());
		        setHolidayValue(holidayStart, Msg.ATR.holidaystart.toString());
		        String holidayEnd = getAttributeValue(Msg.ATR.holidayend.toString());
		        setHolidayValue(holidayEnd, Msg.ATR.holidayend.toString());
				// Start and end are parsed before the clock is read, so the comparisons below use
				// this call's window.
				currentTime = NtpClient.calendar;


				int currentTime_year = currentTime.get(Calendar.YEAR);
				int currentTime_month = currentTime.get(Calendar.MONTH);
				// The hour comes from the separate NtpClient.hour field, while the window hours
				// use HOUR_OF_DAY (0 to 23).
				int currentTime_hour = NtpClient.hour;
				int currentTime_min = currentTime.get(Calendar.MINUTE);
				int currentTime_day = currentTime.get(Calendar.DATE); 
				
				int fromTime_year = fromTime.get(Calendar.YEAR);
				int fromTime_month = fromTime.get(Calendar.MONTH);
				int fromTime_hour = fromTime.get(Calendar.HOUR_OF_DAY);
				int fromTime_min = fromTime.get(Calendar.MINUTE);
				int fromTime_day = fromTime.get(Calendar.DATE);
				
				int toTime_year = toTime.get(Calendar.YEAR);
				int toTime_month = toTime.get(Calendar.MONTH);
				int toTime_hour = toTime.get(Calendar.HOUR_OF_DAY);
				int toTime_min = toTime.get(Calendar.MINUTE);
				int toTime_day = toTime.get(Calendar.DATE);
				
				boolean CurrentTime_year_befor_FromTime_year = currentTime_year < fromTime_year ? true : false;
				boolean CurrentTime_year_after_ToTime_year = currentTime_year > toTime_year ? true : false;
				boolean CurrentTime_year_equal_FromTime_year = currentTime_year == fromTime_year ? true : false;
				boolean CurrentTime_year_equal_ToTime_year = currentTime_year == toTime_year ? true : false;
				
				boolean CurrentTime_month_befor_FromTime_month = currentTime_month < fromTime_month ? true : false;
				boolean CurrentTime_month_after_ToTime_month = currentTime_month > toTime_month ? true : false;
				boolean CurrentTime_month_equal_FromTime_month = currentTime_month == fromTime_month ? true : false;
				boolean CurrentTime_month_equal_ToTime_month = currentTime_month == toTime_month ? true : false;
				
				boolean CurrentTime_day_befor_FromTime_day = currentTime_day < fromTime_day ? true : false;
				boolean CurrentTime_day_after_ToTime_day = currentTime_day > toTime_day ? true : false;
				boolean CurrentTime_day_equal_FromTime_day = currentTime_day == fromTime_day ? true : false;
				boolean CurrentTime_day_equal_ToTime_day = currentTime_day == toTime_day ? true : false;
				
				boolean CurrentTime_hour_befor_FromTime_hour = currentTime_hour < fromTime_hour ? true : false;
				boolean CurrentTime_hour_after_ToTime_hour = currentTime_hour > toTime_hour ? true : false;
				boolean CurrentTime_hour_equal_FromTime_hour = currentTime_hour == fromTime_hour ? true : false;
				boolean CurrentTime_hour_equal_ToTime_hour = currentTime_hour == toTime_hour ? true : false;
				
				// Minute is the last level compared, so only the "after end" and "before start"
				// minute tests are needed.
				boolean CurrentTime_min_after_ToTime_min = currentTime_min > toTime_min ? true : false;
				boolean CurrentTime_min_befor_FromTime_min = currentTime_min < fromTime_min ? true : false;

				
				// This is a lexicographic compare: each level counts only when all higher levels
				// are equal. With a start at 10:30 on the current day, 10:29 is before, but 10:30
				// itself is not.
				boolean beforeHoliday = (CurrentTime_year_befor_FromTime_year 
						|| (CurrentTime_year_equal_FromTime_year && CurrentTime_month_befor_FromTime_month)
						|| (CurrentTime_year_equal_FromTime_year && CurrentTime_month_equal_FromTime_month && CurrentTime_day_befor_FromTime_day) 
						|| (CurrentTime_year_equal_FromTime_year && CurrentTime_month_equal_FromTime_month && CurrentTime_day_equal_FromTime_day && CurrentTime_hour_befor_FromTime_hour)
						|| (CurrentTime_year_equal_FromTime_year && CurrentTime_month_equal_FromTime_month && CurrentTime_day_equal_FromTime_day && CurrentTime_hour_equal_FromTime_hour && CurrentTime_min_befor_FromTime_min)
				) ? true : false;
				// This is strictly later than the end, so the end minute itself still counts as
				// during the holiday.
				boolean afterHoliday = (CurrentTime_year_after_ToTime_year 
						|| (CurrentTime_year_equal_ToTime_year && CurrentTime_month_after_ToTime_month)
						|| (CurrentTime_year_equal_ToTime_year && CurrentTime_month_equal_ToTime_month && CurrentTime_day_after_ToTime_day) 
						|| (CurrentTime_year_equal_ToTime_year && CurrentTime_month_equal_ToTime_month && CurrentTime_day_equal_ToTime_day && CurrentTime_hour_after_ToTime_hour)
						|| (CurrentTime_year_equal_ToTime_year && CurrentTime_month_equal_ToTime_month && CurrentTime_day_equal_ToTime_day && CurrentTime_hour_equal_ToTime_hour && CurrentTime_min_after_ToTime_min)
				) ? true : false;
				// During means neither before nor after. If the end is earlier than the start, a
				// time between them can be both before and after. The checks below then return 2,
				// because before is tested ahead of after.
				boolean duringHoliday = !beforeHoliday && !afterHoliday ? true : false;
	
				if (duringHoliday) {
					return 1;
				} else if(beforeHoliday) {
					return 2;
				} else if(afterHoliday) {
					return 3;
				}
	
			}
		}
		catch (Exception ex) {
			// The stack trace is printed and control falls through, so any failure reports 0 (off
			// or unknown).
			ex.printStackTrace();
		}
		return 0;
	}
}
