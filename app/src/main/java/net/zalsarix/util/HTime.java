package net.zalsarix.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time functions
 */
public class HTime {

	private static Calendar calendar = null;

	/**
	 * get single instance of calendar
	 */
	public static Calendar calendar() {
		if (calendar == null) {
	        calendar = Calendar.getInstance();
		}
        return calendar;
	}

	/**
	 * Get current seconds (like PHP time())
	 */
	public static int currentSeconds() {
		return (int) (System.currentTimeMillis()/1000);
	}

	/**
	 * Explain when in text like "today at", "tomorrow at", "in 8 days at"
	 */
	public static String ms2when(long ms, String word_today, String word_yesterday, String word_tomorrow, String word_indays, String word_at) {

		String return_string = "";

		if (ms > 0) {

			long currentMs = System.currentTimeMillis();

			int Ymd_now = ms2Ymd(currentMs);

			calendar();
			calendar.setTimeInMillis(ms);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			if (Ymd_now == ms2Ymd(ms)) {
				return_string += word_today;
			} else if (Ymd_now == ms2Ymd(ms + 86400000)) {
				return_string += word_yesterday;
			} else if (Ymd_now == ms2Ymd(ms - 86400000)) {
				return_string += word_tomorrow;
			} else {
				// calendar days between the two midnights; rounding absorbs a 23 or 25 hour day
				long days = Math.round((ymd2ms(ms2Ymd(ms)) - ymd2ms(Ymd_now)) / 86400000d);
				return_string += word_indays.replace("{x}", ("" + days));
			}

			return_string += " " + word_at + " " + (hour > 9 ? hour : "0" + hour);
			return_string += ":" + (minute > 9 ? minute : "0" + minute);
		} else {
			return_string = "-";
		}

		return return_string;
	}

	/**
	 * Transform hhmm to midnight based ms timestamp
	 */
	public static long hhmm2ms(int hhmm) {
		int hours = hhmm/100;
		int minutes = hhmm - hours*100;
		return (hours*60*60 + minutes*60) * 1000;
	}

	/**
	 * Get hours and minutes as text from hhmm
	 */
	public static String hhmm2Text(int hhmm) {
		int hours = hhmm/100;
		int minutes = hhmm - hours*100;

		String str = "";
		str += (hours > 9 ? hours : "0" + hours);
		str += ":";
		str += (minutes > 9 ? minutes : "0" + minutes);

		return str;
	}

	/**
	 * Get Ymd from unix ms (month is zero based)
	 */
	public static int ms2Ymd(long ms) {
        calendar();
        calendar.setTimeInMillis(ms);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
    	return Integer.parseInt(
    			"" + calendar.get(Calendar.YEAR)
    			+ (month > 9 ? month : "0" + month)
    			+ (day > 9 ? day: "0" + day)
    			);
	}

	/**
	 * Get Ymd from current
	 */
	public static int ms2Ymd() {
		return ms2Ymd(System.currentTimeMillis());
	}

	/**
	 * Get YmdHis from unix ms
	 */
	public static long ms2YmdHis(long ms) {
        calendar();
        calendar.setTimeInMillis(ms);
        int month = calendar.get(Calendar.MONTH);
        month++;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
    	return Long.parseLong(
    			"" + calendar.get(Calendar.YEAR)
    			+ (month > 9 ? month : "0" + month)
    			+ (day > 9 ? day: "0" + day)
    			+ (hour > 9 ? hour : "0" + hour)
    			+ (minute > 9 ? minute: "0" + minute)
    			+ (second > 9 ? second : "0" + second)
    			);
	}

	/**
	 * Get YmdHis from current time
	 */
	public static long ms2YmdHis() {
		return ms2YmdHis(System.currentTimeMillis());
	}

	/**
	 * Transform to YYYY.MM.DD HH:mm:ss
	 */
	public static String ms2YmdHisText(long ms) {
        calendar();
        calendar.setTimeInMillis(ms);
        int month = calendar.get(Calendar.MONTH);
        month++;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // return string
        String str = "";
        str += calendar.get(Calendar.YEAR) + ".";
        str += (month > 9 ? month : "0" + month) + ".";
        str += (day > 9 ? day : "0" + day) + " ";
        str += (hour > 9 ? hour : "0" + hour) + ":";
        str += (minute > 9 ? minute : "0" + minute) + ":";
        str += (second > 9 ? second: "0" + second);

    	return str;
	}

	/**
	 * Transform to YYYY.MM.DD HH:mm:ss from current time
	 */
	public static String ms2YmdHisText() {
		return ms2YmdHisText(System.currentTimeMillis());
	}

	/**
	 * get DateFormat
	 */
	public static String ms2text(long ms) {
        calendar();
        calendar.setTimeInMillis(ms);
        java.text.DateFormat format = DateFormat.getLongDateFormat(AppBase.getAppContext());
        Date currentDate = new Date(calendar.getTimeInMillis());
    	return format.format(currentDate);
	}

	/**
	 * get hours and minutes as string
	 */
	public static String ms2textHm(long ms) {
        calendar();
        calendar.setTimeInMillis(ms);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // return string
        String str = "";
        str += (hour > 9 ? hour : "0" + hour) + ":";
        str += (minute > 9 ? minute : "0" + minute);

    	return str;
	}

	/**
	 * transform Ymd to ms (0:00 Uhr)
	 */
	public static long ymd2ms(int Ymd) {
		calendar();
        int year = Ymd/10000;
        int month = (Ymd - (year*10000))/100;
        int day = Ymd - (year*10000) - (month*100);
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
	}

	/**
	 * get DateFormat from Ymd
	 */
	public static String ymd2text(int Ymd) {
		String text = "-";
		if (Ymd > 0) {
	        int year = Ymd/10000;
	        int month = (Ymd - (year*10000))/100;
	        int day = Ymd - (year*10000) - (month*100);
	        calendar();
	        calendar.set(year, month, day);
	        text = DateFormat.getLongDateFormat(AppBase.getAppContext()).format(new Date(calendar.getTimeInMillis()));
		}
		return text;
	}

	/**
	 * Transform to YYYYMMDDHHIISS from seconds
	 */
	public static long s2YmdHis(int seconds) {
		return ms2YmdHis(((long)seconds)*1000);
	}

	/**
	 * Transform to locale string from seconds
	 */
	public static String s2text(int seconds) {
		return ms2text(((long)seconds)*1000);
	}

	/**
	 * Transform to locale string from seconds with today / tomorrow
	 */
	public static String s2text(int seconds, String today, String tomorrow) {
		int today_Ymd = ms2Ymd();
		long ms = seconds;
		ms *= 1000;

		if(today_Ymd == ms2Ymd(ms)) {
			return today;
		} else if (today_Ymd == ms2Ymd(ms - 86400000)) {
			return tomorrow;
		}

		return s2text(seconds);
	}

	/**
	 * Transform to locale string from seconds but only hours and minutes
	 */
	public static String s2textHm(int seconds) {
		return ms2textHm(((long)seconds)*1000);
	}

	/**
	 * Get Time as string of format used for cookies Fri, 06-Jul-2012 17:45:30 GMT
	 */
	public static String ms2gmt(long ms) {
        Date date = new Date();
        date.setTime(ms);
        SimpleDateFormat ft = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
        ft.setTimeZone(TimeZone.getTimeZone("GMT"));
        return ft.format(date);
	}

	/**
	 * transform y,m,d to ymd
	 */
	public static int ymd2ymd(int y, int m, int d) {
		return y*10000 + m * 100 + d;
	}

}
