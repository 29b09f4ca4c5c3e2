/*
 * Formats and compares dates for display with Chinese labels. Shared static SimpleDateFormat
 * instances handle the fixed patterns. The parsing methods substitute the current date or an empty
 * string on bad input instead of throwing. getTimeDiff underlies the relative formats: it
 * truncates end minus start toward zero in the chosen unit. formatRelativeTime and formatSmartTime
 * choose a label by testing the minute, hour and day differences in turn. getActivityStatus maps a
 * date range, an enrollment limit and a count to a status label.
 */
package com.prirorel.tech2real.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 日期工具类
 * 
 * 
 */

public class DateUtil {
	public static final int UNIT_DAY = 0;
	public static final int UNIT_HOUR = 1;
	public static final int UNIT_MINUTE = 2;
	public static final int UNIT_SECOND = 3;
	public static final int UNIT_MILLIS = 4;

	/**
	 * Each product is computed in int and then widened; 86,400,000 fits in an int.
	 */
	public static long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	public static long MILLIS_PER_HOUR = 60 * 60 * 1000;
	public static long MILLIS_PER_MINUTE = 60 * 1000;

	// 预定义日期格式对象
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static DateFormat SHORT_DATETIME_FORMAT = new SimpleDateFormat(
			"MM-dd HH:mm");
	private static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	private static DateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("MM-dd");
	private static DateFormat DATETIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * 将日期转换成字符串
	 * 
	 * @param date
	 *            日期参数
	 * @return String
	 */
	public static String formatDate(Date date) {
		return DATE_FORMAT.format(date);
	}

	/**
	 * 将字符串转换成日期
	 * 
	 * @param str
	 *            字符串参数
	 * @return Date
	 */
	public static Date parseDate(String str) {
		Date date;
		try {
			date = DATE_FORMAT.parse(str);
		} catch (ParseException e) {
			// Unparseable text yields the current date and time rather than midnight, and no error
			// reaches the caller.
			date = new Date();
		}
		return date;
	}
	
	public static String formatRelativeTimeString(String dtime)
	{
		String time = "";
		try
		{
			// The input must match yyyy-MM-dd HH:mm:ss; otherwise the trace is printed and an
			// empty string is returned.
			time = formatRelativeTime(DATETIME_FORMAT.parse(dtime));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return time;
	}
	
	public static String formatRelativeTime(Date date) {
		Date now = new Date();
		String time = "";
		try {
			// Differences are now minus date, truncated toward zero, so a positive value means the
			// past. Example: 59 seconds ago gives 0 and the within-a-minute label. 90 seconds ago
			// gives 1 and "1分钟前". 30 minutes ahead gives -30 and "30分钟后".
			long minutes = getTimeDiff(date, now, UNIT_MINUTE);
			if (minutes == 0)
				time = "1分钟内";
			else {
				long hours = getTimeDiff(date, now, UNIT_HOUR);
				if (hours == 0) {
					if (minutes > 0)
						time = String.valueOf(minutes) + "分钟前";
					else
						time = String.valueOf(0 - minutes) + "分钟后";
				} else {
					// Reached only after an hour or more. Example: 25 hours ago gives days 1, so
					// month-day is shown; 5 hours ahead gives hours -5 and "5小时后".
					long days = getTimeDiff(date, now, UNIT_DAY);
					if (days == 0) {
						if (hours > 0)
							time = String.valueOf(hours) + "小时前";
						else
							time = String.valueOf(0 - hours) + "小时后";
					} else
						time = MONTH_DAY_FORMAT.format(date);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	
	public static String formatSmartTimeString(String dtime)
	{
		String time = "";
		try
		{
			time = formatSmartTime(DATETIME_FORMAT.parse(dtime));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return time;
	}

	public static String formatSmartTime(Date date) {
		Date now = new Date();
		// Formatting and re-parsing as yyyy-MM-dd drops the time, giving midnight today in the
		// default time zone.
		Date today = parseDate(DateUtil.formatDate(now));
		String time = "";
		try {
			long minutes = getTimeDiff(date, now, UNIT_MINUTE);
			if (minutes == 0)
				time = "1分钟内";
			else if (getTimeDiff(date, now, UNIT_HOUR) == 0 && minutes > 0)
				time = String.valueOf(minutes) + "分钟前";
			else if (getTimeDiff(date, today, UNIT_MILLIS) < 0)
				time = TIME_FORMAT.format(date);
			else
				time = SHORT_DATETIME_FORMAT.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * 功能描述：返回星期几
	 * 
	 * @param date
	 *            Date 日期
	 * @return 星期名称
	 * @throws Exception
	 */
	public static String getWeekdayName(Date date) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int i = calendar.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday 1 through Saturday 7; this remaps them to Monday 1 through
		// Sunday 7. Example: Wednesday is 4 and becomes 3. The fallback string is returned only
		// for a value outside that range.
		switch (i != Calendar.SUNDAY ? i - 1 : 7) {
		case 1:
			return "星期一";
		case 2:
			return "星期二";
		case 3:
			return "星期三";
		case 4:
			return "星期四";
		case 5:
			return "星期五";
		case 6:
			return "星期六";
		case 7:
			return "星期日";
		}
		return "时间错误";
	}
	
	/**
	 * Checks run in order: ended, started, then enrollment. A limit of 0 or less means no limit.
	 * parseDate keeps only the date; the end date counts to the end of its day.
	 */
	public static String getActivityStatus(String startTime, String endTime, int limit, int enrollCount) {
		Date start = parseDate(startTime);
		Date end = parseDate(endTime);
		Date today = new Date();
		if (limit <= 0)
			limit = Integer.MAX_VALUE;
		long _start = start.getTime();
		// The end date parses to 00:00; adding one day minus 1 ms moves it to 23:59:59.999 of that
		// day.
		long _end = end.getTime() + MILLIS_PER_DAY - 1;
		long _today = today.getTime();
		if (_end < _today)
			return "活动结束";
		else if (_start < _today)
			return "进行中";
		else if (enrollCount < limit)
			return "报名中";
		else
			return "报名结束";
	}

	/**
	 * 获取时间差
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @param unit
	 *            时间差单位
	 * @return long
	 * @throws ParseException
	 */
	public static long getTimeDiff(Date start, Date end, int unit)
			throws ParseException {
		long diff = 0;
		// A null date returns 0, the same as no difference; an unknown unit also leaves 0.
		if (start != null && end != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(start);
			long start1 = calendar.getTimeInMillis();
			calendar.setTime(end);
			long end1 = calendar.getTimeInMillis();
			switch (unit) {
			case UNIT_DAY:
				diff = (end1 - start1) / MILLIS_PER_DAY;
				break;
			case UNIT_HOUR:
				diff = (end1 - start1) / MILLIS_PER_HOUR;
				break;
			case UNIT_MINUTE:
				diff = (end1 - start1) / MILLIS_PER_MINUTE;
				break;
			case UNIT_SECOND:
				diff = (end1 - start1) / 1000;
				break;
			case UNIT_MILLIS:
				diff = end1 - start1;
				break;
			}
		}
		return diff;
	}
}
