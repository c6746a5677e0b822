/*
 * Static helpers that parse text into Calendar objects, format Calendars back into text, shift and
 * compare them, and find month, year and week boundaries. Parsers and formatters come in pairs by
 * pattern, and the placeholder string that formatIso returns for null is read back as null by the
 * parse methods, so a missing value survives a round trip. The public static fields are shared
 * settings: defaultHour and defaultMinute fill in times for date-only input, timeZone drives the
 * UTC shifts, and firstDayOfWeek drives weekDayOf. Some methods change the Calendar they are given
 * and return it, while the add and boundary methods work on a clone.
 */
package com.dranozo.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 日期时间函数
 */
public final class DateTime {
	/**
	 * 默认时间 小时
	 */
	public static int defaultHour = 9;
	/**
	 * 默认时间 分钟
	 */
	public static int defaultMinute = 0;

	/**
	 * Read by toUtc and fromUtc on every call; it holds the default zone as of class loading, so a
	 * later change to the default zone is not seen unless this field is reassigned.
	 */
	public static TimeZone timeZone = TimeZone.getDefault();

	/**
	 * 每周的第一天 - 默认为周一
	 */
	public static DayOfWeek firstDayOfWeek = DayOfWeek.Monday;
	/**
	 * Shared formatter instances reused by the format methods; each formats in the zone it was
	 * created with, which is the default zone.
	 */
	public static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	public static SimpleDateFormat monthDayFormat = new SimpleDateFormat("M/d");
	public static SimpleDateFormat dateTimeMinuteFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat(
			"yyyyMMdd'T'HHmmss");
	public static SimpleDateFormat millisDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * 解析紧凑格式字符串
	 * 
	 * @param strDateTime
	 *            紧凑格式字符串 例如：iCalendar VEVENT
	 * @return 日期对象
	 */
	public static Calendar parseCompact(String strDateTime)
			throws ParseException {
		// Null, empty and the placeholder that formatIso writes for a null value all mean no date
		// and yield null rather than an exception.
		if (strDateTime == null || strDateTime.isEmpty()
				|| "0001-01-01T00:00:00".equals(strDateTime)) {
			return null;
		}
		Calendar clnDateTime = GregorianCalendar.getInstance();
		clnDateTime.clear();
		SimpleDateFormat sdf;
		// The trailing Z is matched as a quoted literal, so it only has to be present; the digits
		// are read in the formatter's default zone either way.
		if (strDateTime.endsWith("Z")) {
			sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		} else {
			sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		}
		try {
			clnDateTime.setTime(sdf.parse(strDateTime));
		} catch (ParseException ex) {
			ex.printStackTrace();
			// Unlike parseDateTime and parseMillis, a bad string is rethrown to the caller after
			// the trace is printed.
			throw ex;
		}
		return clnDateTime;
	}

	/**
	 * 灵活格式解析
	 * 
	 * @param strDate
	 *            3位长度以下：当前年、月的指定日，时间为默认时间
	 *            其他：按分隔符 "-"、"/"、"." 解析
	 */
	public static Calendar parseFlexible(String strDate) throws ParseException {
		// Input under three characters is a bare day of month, so one or two digits give that day
		// in the current year and month at the default time; a null strDate throws here.
		if (strDate.length() < 3) {
			//按照日期处理，并设置为默认时间
			Calendar cal = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			// Parsing only dd leaves the other fields at the formatter's epoch values, which are
			// then overwritten with today's year and month.
			cal.setTime(new SimpleDateFormat("dd").parse(strDate));
			// strDate格式 dd 补年、月后日期为当前年、月 
			cal.set(Calendar.YEAR, today.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, today.get(Calendar.MONTH));
			cal.set(Calendar.HOUR,DateTime.defaultHour);
			cal.set(Calendar.MINUTE, DateTime.defaultMinute);
			return cal;
		}
		// Separators are tried in the order dash, slash, dot, and a string with none of them gives
		// null.
		if (strDate.contains("-")) {
			return parseWithSeparator(strDate, "-");
		}
		if (strDate.contains("/")) {
			return parseWithSeparator(strDate, "/");
		}
		if (strDate.contains(".")) {
			return parseWithSeparator(strDate, ".");
		}
		return null;
	}

	public static Calendar parseWithSeparator(String strDate, String sep)
			throws ParseException {
		// Builds yyyy-MM-dd, yyyy/MM/dd or yyyy.MM.dd from the separator; the dot is not a pattern
		// letter, so SimpleDateFormat treats it as a literal.
		String format = "yyyy{0}MM{0}dd".replace("{0}", sep);
		Calendar today = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		// A colon means a time is present; yyyy-MM-dd HH:mm is 16 characters, so anything longer
		// is read with seconds.
		if (strDate.contains(":")) {
			SimpleDateFormat sdf = (strDate.length() > 16) ? new SimpleDateFormat(
					format + " HH:mm:ss")
					: new SimpleDateFormat(format + " HH:mm");
			cal.setTime(sdf.parse(strDate));
		} else {
			// Without a time, more than five characters means a full year-month-day; five or fewer
			// fits two-digit month, separator, two-digit day, which gets the current year. Both
			// date-only forms get the default hour and minute.
			if (strDate.length() > 5) {
				cal.setTime(new SimpleDateFormat(format).parse(strDate));
				cal.set(Calendar.HOUR_OF_DAY,DateTime.defaultHour);
				cal.set(Calendar.MINUTE, DateTime.defaultMinute);
			} else {
				cal.setTime((new SimpleDateFormat("MM{0}dd"
								.replace("{0}", sep))).parse(strDate));
				cal.set(Calendar.YEAR, today.get(Calendar.YEAR));
				cal.set(Calendar.HOUR_OF_DAY,DateTime.defaultHour);
				cal.set(Calendar.MINUTE, DateTime.defaultMinute);
			}
		}
		return cal;
	}

	/**
	 * 设置默认时间（删除时分秒）
	 * 
	 * @param calendar
	 */
	public static Calendar setDefaultTime(Calendar calendar) {
		// Mutates and returns the same object; null passes through.
		if (calendar == null)
			return calendar;
		calendar.set(Calendar.HOUR_OF_DAY, defaultHour);
		calendar.set(Calendar.MINUTE, defaultMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Sets the hour to 23 and lets toEndOfHour fill minute, second and millisecond; the argument
	 * itself is changed and returned.
	 */
	public static Calendar toEndOfDay(Calendar calendar) {
		if (calendar == null)
			return calendar;
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		return toEndOfHour(calendar);
	}

	public static Calendar toStartOfDay(Calendar calendar) {
		if (calendar == null)
			return calendar;
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public static Calendar toEndOfHour(Calendar calendar) {
		if (calendar == null)
			return calendar;
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar;
	}

	/**
	 * Moves the instant back by timeZone's offset at that time, daylight saving included, so with
	 * an offset of plus eight hours the result reads eight hours earlier. fromUtc adds the offset
	 * back, so away from a daylight-saving change the two undo each other while timeZone is
	 * unchanged; both mutate the argument.
	 */
	public static Calendar toUtc(Calendar calendar) {
		if (calendar == null)
			return null;
		// 转换成 UTC
		long curTime = calendar.getTimeInMillis();
		curTime = curTime - timeZone.getOffset(curTime);
		calendar.setTime(new Date(curTime));
		return calendar;
	}

	/**
	 * 格式：yyyy.MM.dd
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDotDate(Calendar date) {
		if (date == null)
			return "";
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy.MM.dd");
		return mFormat.format(date.getTime());
	}

	public static String formatDate(Calendar date) {
		if (date == null)
			return "";
		return dateFormat.format(date.getTime());
	}

	/**
	 * The Z suffix only labels the text; the fields are printed in the formatter's zone, so
	 * callers wanting UTC digits shift the calendar first, as nowUtc does through toUtc.
	 */
	public static String formatCompact(Calendar date, boolean isUtc) {
		if (date == null)
			return "";
		return compactDateTimeFormat.format(date.getTime())
				+ ((isUtc) ? "Z" : "");
	}

	public static String formatMillis(Calendar date) {
		if (date == null)
			return "";
		return millisDateTimeFormat.format(date.getTime());
	}

	/**
	 * Null gives the placeholder string that the parse methods turn back into null, not an empty
	 * string like the other formatters.
	 */
	public static String formatIso(Calendar date) {
		if (date == null)
			return "0001-01-01T00:00:00";
		return isoDateTimeFormat.format(date.getTime());
	}

	public static String formatMonthDay(Calendar date) {
		if (date == null)
			return "";
		return monthDayFormat.format(date.getTime());
	}

	public static String formatMonthDayWeek(Calendar date) {
		if (date == null)
			return "";
		// E appends the abbreviated weekday name in the default locale straight after the day
		// number, with no separator.
		SimpleDateFormat sdf = new SimpleDateFormat("M/dE");
		return sdf.format(date.getTime());
	}

	public static String formatDateMinute(Calendar date) {
		if (date == null)
			return "";
		return dateTimeMinuteFormat.format(date.getTime());
	}

	public static String formatTime(Calendar date) {
		if (date == null)
			return "";
		return timeFormat.format(date.getTime());
	}

	public static Calendar fromUtc(Calendar calendar) {
		if (calendar == null)
			return null;
		long curTime = calendar.getTimeInMillis();
		curTime = curTime + timeZone.getOffset(curTime);
		calendar.setTime(new Date(curTime));
		return calendar;
	}

	/** UTC to local time, in place, like fromUtc. */
	public static Calendar toLocal(Calendar calendar) {
		return fromUtc(calendar);
	}

	public static Calendar toLocalTime(Calendar calendar) {
		return fromUtc(calendar);
	}

	public static Calendar parse(Calendar calendar) {
		return fromUtc(calendar);
	}

	/** An absolute date such as 2020-01-31 or 2020-01-31 08:30, not a relative expression such as -3d. */
	public static boolean isDate(String value) {
		return value != null && value.matches("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{2}(:\\d{2})?)?");
	}

	/**
	 * Works on a clone, so the argument is untouched; Calendar.add carries into larger fields, so
	 * adding one day to the last day of a month gives the first of the next. A null date throws.
	 */
	public static Calendar addDays(Calendar date, int day) {
		Calendar newcal = (Calendar) date.clone();
		newcal.add(Calendar.DATE, day);
		return newcal;
	}

	public static Calendar addHours(Calendar date, int hour) {
		Calendar newcal = (Calendar) date.clone();
		newcal.add(Calendar.HOUR, hour);
		return newcal;
	}

	public static Calendar addMinutes(Calendar date, int minute) {
		Calendar newcal = (Calendar) date.clone();
		newcal.add(Calendar.MINUTE, minute);
		return newcal;
	}

	/**
	 * Calendar.add clamps the day when the target month is shorter, so adding one month to day 31
	 * gives the last day of a 30-day month.
	 */
	public static Calendar addMonths(Calendar date, int month) {
		Calendar newcal = (Calendar) date.clone();
		newcal.add(Calendar.MONTH, month);
		return newcal;
	}

	public static Calendar addYears(Calendar date, int year) {
		Calendar newcal = (Calendar) date.clone();
		newcal.add(Calendar.YEAR, year);
		return newcal;
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever the calendar's first
	 * day of week, so both branches map it the same way.
	 */
	public static DayOfWeek getDayOfWeek(Calendar date) {
		int weekNumber = date.get(Calendar.DAY_OF_WEEK);
		if (date.getFirstDayOfWeek() == Calendar.SUNDAY) {
			// 周日为 1，减 1 后与 DayOfWeek 的值对应
			return DayOfWeek.valueOf(weekNumber - 1);
		} else {
			weekNumber = weekNumber - 1;
			return DayOfWeek.valueOf(weekNumber);
		}
	}

	/**
	 * 计算两个日期间相隔天数
	 * 
	 * @param endDate 较大的时间
	 * @param startDate 较小的时间
	 * @return
	 */
	public static int daysBetween(Calendar endDate, Calendar startDate) {
		if (endDate == null || startDate == null)
			return 0;
		// Whole days come from dividing the millisecond gap by 86,400,000 and truncating toward
		// zero: a 36-hour gap gives 1, and if endDate is 36 hours earlier the result is -1.
		return (int) ((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (24 * 3600 * 1000));
	}

	/**
	 * 计算两个日期间相隔分钟数
	 * 
	 * @param endDate 较大的时间
	 * @param startDate 较小的时间
	 * @return
	 */
	public static int minutesBetween(Calendar endDate, Calendar startDate) {
		if (endDate == null || startDate == null)
			return 0;
		// Same truncation with 60,000 ms per minute, so a 119-second gap gives 1.
		return (int) ((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (60 * 1000));
	}

	/**
	 * 获取每周第一天
	 * 
	 * @return Monday,Tuesday...
	 */
	public static DayOfWeek getFirstDayOfWeek() {
		// Returns the shared static setting, which weekDayOf also reads.
		return firstDayOfWeek;
	}

	/**
	 * 获取 date 月最后一天
	 * 
	 * @param date
	 *            指定日期
	 * @return
	 */
	public static Calendar lastDayOfMonth(Calendar date) {
		// Going to day 1 before adding a month keeps add from clamping: from day 31 the steps
		// reach day 1, then day 1 of the next month, then the last day of the original month, with
		// the time of day kept.
		Calendar newcal = (Calendar) date.clone();
		newcal.set(Calendar.DAY_OF_MONTH, 1);
		newcal.add(Calendar.MONTH, 1);
		newcal.add(Calendar.DAY_OF_MONTH, -1);
		return newcal;
	}

	public static Calendar lastDayOfYear(Calendar date) {
		Calendar newcal = (Calendar) date.clone();
		// Same approach for the year: the first day of the year plus one year, minus one day, is
		// the last day of the year.
		newcal.set(Calendar.MONTH, 0);
		newcal.set(Calendar.DAY_OF_MONTH, 1);
		newcal.add(Calendar.YEAR, 1);
		newcal.add(Calendar.DAY_OF_MONTH, -1);
		return newcal;
	}

	/**
	 * 指定月第 index 周的指定星期几
	 * 
	 * @param date
	 *            日期
	 * @param index
	 *            周 指定1 周 指定2 周... 负数从月末倒数
	 * @return
	 */
	public static Calendar getDateOfWeek(Calendar date, int index, DayOfWeek firstDayOfWeek) {
		int monthDiff;
		// Index zero is treated as the first week.
		if (index == 0)
			index = 1;
		if (index > 0) {
			// Positive index: step back by the weekday value of date to the start of its week,
			// then forward index-1 weeks plus the value of the target weekday, which is the
			// parameter shadowing the static field; if that lands outside date's month, one more
			// week is added.
			Calendar result = addDays(date, -(DateTime.getDayOfWeek(date).value()));
			result = addDays(result, (index - 1) * 7
				+ firstDayOfWeek.value);
			if (result.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
				return addDays(result, 7);
			} else {
				return result;
			}
		} else {
			// Negative index: start from the same day next month, step back to the start of its
			// week, or a whole week when that day is a Sunday, then add (index+1) weeks plus the
			// target weekday, so -1 stays in that week and -2 goes one week earlier.
			Calendar nextMonth = addMonths(date, 1);
			DayOfWeek dow = DateTime.getDayOfWeek(nextMonth);
			if (dow.equals(DayOfWeek.Sunday)) {
				date = addDays(nextMonth, -7);
			} else {
				date = addDays(nextMonth, -(dow.value()));
			}
			date = addDays(date, (index + 1) * 7
				+ firstDayOfWeek.value());
			// The month gap is 1 normally and -11 when nextMonth is January; any other gap means
			// the result is not in the month just before nextMonth, so it moves back one week.
			monthDiff = nextMonth.get(Calendar.MONTH) - date.get(Calendar.MONTH);
			if (monthDiff == 1 || monthDiff == -11) {
				return date;
			} else {
				date = addDays(date, -7);
				return date;
			}

		}
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	public static Calendar now() {
		return Calendar.getInstance();
	}

	/**
	 * 获取指定日期月第1天
	 * 
	 * @return
	 */
	public static Calendar firstDayOfMonth(Calendar date) {
		// Works on a clone and keeps the time of day.
		Calendar cloneDate = (Calendar) date.clone();
		cloneDate.set(Calendar.DAY_OF_MONTH, 1);
		return cloneDate;
	}
	
	/**
	 * 获取指定日期所在礼拜第一天
	 * 
	 * @return
	 */
	public static Calendar weekDayOf(Calendar date) {
		// DAY_OF_WEEK is 1 to 7 from Sunday, and firstW puts the static firstDayOfWeek on that
		// scale, so Monday is 2. If date falls before firstW, the week began in the previous
		// Sunday-based week: with a Monday start a Sunday moves back 6 days, while a Wednesday
		// moves back 2.
		Calendar cloneDate = (Calendar) date.clone();
		int dw=cloneDate.get(Calendar.DAY_OF_WEEK);
		int firstW=DateTime.getFirstDayOfWeek().value()+1;
		if(dw<firstW){
			cloneDate.add(Calendar.DAY_OF_MONTH, -(7-(firstW-dw)));
		}else{
			cloneDate.add(Calendar.DAY_OF_MONTH, firstW-dw);
		}
		return cloneDate;
	}
	
	/**
	 * 获取指定日期年第1天
	 * 
	 * @return
	 */
	public static Calendar firstDayOfYear(Calendar date) {
		Calendar cloneDate = (Calendar) date.clone();
		cloneDate.set(Calendar.MONTH, 0);
		cloneDate.set(Calendar.DAY_OF_MONTH, 1);
		return cloneDate;
	}

	public static Calendar startOfWeek(Calendar date) {
		// Always walks back to Sunday, whatever firstDayOfWeek says, and changes the argument
		// itself; a Wednesday, value 4, moves back 3 days with the time kept.
		int diffDays = date.get(Calendar.DAY_OF_WEEK) - 1;
		if (diffDays == 0)
			return date;
		date.add(Calendar.DAY_OF_MONTH, -diffDays);
		return date;
	}

	/**
	 * 获取默认时间的今天
	 * @return
	 */
	public static Calendar getDefaultTimeToday(){
		// Starting from midnight zeroes seconds and milliseconds before the default hour and
		// minute are applied.
		Calendar cal = toStartOfDay(Calendar.getInstance());
		cal.set(Calendar.HOUR_OF_DAY,DateTime.defaultHour);
		cal.set(Calendar.MINUTE,DateTime.defaultMinute);
		return cal;
	}
	
	/**
	 * 获取今天
	 * 
	 * @return
	 */
	public static Calendar today() {
		return toStartOfDay(Calendar.getInstance());
	}

	public static Calendar nowUtc() {
		// Shifts the current time by the zone's offset so the ISO text from nowUtcString carries
		// UTC digits.
		return toUtc(DateTime.now());
	}

	public static String nowUtcString() {
		return formatIso(nowUtc());
	}

	/**
	 * 2个日期是否相近（同一天，或 date2 在 date1 前1小时至后24小时内）
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isNear(Calendar date1, Calendar date2) {
		if (date1 == null || date2 == null) {
			return false;
		}
		//相同的日期肯定是相近的
		if(DateTime.isSameDay(date1,date2)){
			return true;
		}
		// Otherwise date2 must fall from one hour before date1 to 24 hours after, inclusive: 23
		// hours later is near, while 30 hours later or 90 minutes earlier is not.
		long diff = date2.getTimeInMillis() - date1.getTimeInMillis();
		long mis24Hour = 24 * 3600 * 1000;
		long mis60Min = 3600 * 1000;
		return (diff >= -mis60Min && diff <= mis24Hour);
	}

	/**
	 * 2个日期精确到一天是否相同
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameDay(Calendar date1, Calendar date2) {
		if (date1 == null || date2 == null) {
			return false;
		}
		// Fields are read in each calendar's own zone.
		return date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH)
			&& date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) 
			&& date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR); 
	}

	/**
	 * Tries the minute pattern and then the seconds pattern, returning true on the first that
	 * parses and false if neither does.
	 */
	public static boolean isDateTimeMinute(String datetime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			sdf.parse(datetime);
			return true;
		} catch (ParseException e) {
		}
		try {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.parse(datetime);
			return true;
		} catch (ParseException e) {
		}
		return false;
	}

	public static Calendar parseDateTime(String strDateTime) {
		if (strDateTime == null || strDateTime.isEmpty()
				|| "0001-01-01T00:00:00".equals(strDateTime)) {
			return null;
		}
		Calendar clnDateTime = GregorianCalendar.getInstance();
		clnDateTime.clear();
		try {
			SimpleDateFormat sdf;
			// Branch order matters: a T selects the ISO seconds pattern, else a colon selects the
			// minute pattern with seconds zeroed, else a string of at most 10 characters, the
			// length of yyyy-MM-dd, gets the default time.
			if (strDateTime.contains("T")) {
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				clnDateTime.setTime(sdf.parse(strDateTime));
			} else if (strDateTime.contains(":")) {
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				clnDateTime.setTime(sdf.parse(strDateTime));
				clnDateTime.set(Calendar.SECOND,0);
			} else if (strDateTime.length() < 11) {
				sdf = new SimpleDateFormat("yyyy-MM-dd");
				clnDateTime.setTime(sdf.parse(strDateTime));
				clnDateTime.set(Calendar.HOUR_OF_DAY,DateTime.defaultHour);
				clnDateTime.set(Calendar.MINUTE, DateTime.defaultMinute);
				clnDateTime.set(Calendar.SECOND,0);
			}
		} catch (ParseException ex) {
			// Parse failures are printed and turned into null rather than thrown.
			ex.printStackTrace();
			return null;
		}
		return clnDateTime;
	}
	/**
	 * Reads the millisecond ISO form that formatMillis writes, with the same empty and placeholder
	 * handling as parseDateTime.
	 */
	public static Calendar parseMillis(String strDateTime){
		if (strDateTime == null || strDateTime.isEmpty()
				|| "0001-01-01T00:00:00".equals(strDateTime)) {
			return null;
		}
		Calendar clnDateTime = GregorianCalendar.getInstance();
		clnDateTime.clear();
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			clnDateTime.setTime(sdf.parse(strDateTime));
			
		} catch (ParseException ex) {
			ex.printStackTrace();
			return null;
		}
		return clnDateTime;
	}
	
	/**
	 * Values run from 0 for Sunday through 6 for Saturday, one less than Calendar.DAY_OF_WEEK.
	 */
	public enum DayOfWeek {
		Sunday(0),Monday(1),Tuesday(2), Wednesday(3), 
			Thursday(4), Friday(5), Saturday(6);
		private int value;
		
		DayOfWeek(int value){
			this.value = value;
		}
		public int value() {
			return value; }
		/**
		 * Overloads the generated valueOf(String) with a lookup by number; an out-of-range number
		 * is logged and yields Monday.
		 */
		public static DayOfWeek valueOf(int day) {
			switch (day) {
			case 0:
				return Sunday;
			case 1:
				return Monday;
			case 2:
				return Tuesday;
			case 3:
				return Wednesday;
			case 4:
				return Thursday;
			case 5:
				return Friday;
			case 6:
				return Saturday;
			default:
				Log.e("utils.DateTime","DayOfWeek value error:"+day);
				return Monday;
			}
			
		}
	}

}
