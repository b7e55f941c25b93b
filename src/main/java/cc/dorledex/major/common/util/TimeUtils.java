/*
 * Turns epoch milliseconds into display strings and splits durations into day, hour, minute and
 * second parts. Each formatter builds its own SimpleDateFormat on every call, so nothing is shared
 * between calls, and all date patterns use the device's default time zone. The duration methods
 * repeat the same split by 1000, 60, 60 and 24. They rely on padTwoDigits for two-digit fields and
 * write "00" themselves for zero, because that helper leaves 0 unpadded.
 */
package cc.dorledex.major.common.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {
	/**
	 * 格式化yy-MM-dd HH:mm时间格式
	 */
	public static String formatShortDateTime(long when) {
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm");
		return format.format(new Date(when));
	}

	/**
	 * 格式化yyyy-MM-dd HH:mm:ss时间格式
	 */
	public static String formatDateTime(long when) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(when));
	}

	/**
	 * 格式化yyyy-MM-dd HH:mm:ss.SSS时间格式
	 */
	public static String formatDateTimeMillis(long when) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
		return format.format(new Date(when));
	}

	/**
	 * 格式化HH:mm时间格式
	 */
	public static String formatTime(long when) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(new Date(when));
	}

	/**
	 * 格式化时间
	 * 
	 * @param when
	 *            输入的时间
	 * @return 按当前日期与输入日期的日数之差显示今天、昨天、前天+具体时间，否则显示日期时间
	 */
	public static String formatRelativeDate(long when) {
		String result = "";
		TimeZone zone = TimeZone.getDefault();
		// 得到系统的当前日期; the local day numbers are compared, so month and year count too
		long now = System.currentTimeMillis();
		// Integer division cuts each shifted time down to a local day number before subtracting.
		// So 23:50 yesterday and 00:10 today differ by 1 even though they are only twenty minutes
		// apart. Future times give a negative difference and, like anything three or more days
		// back, fall to the short date-time format.
		switch ((int) ((now + zone.getOffset(now)) / Constants.oneDayMillis - (when + zone.getOffset(when)) / Constants.oneDayMillis)) {
		case 0:
			result = "今天" + " " + formatTime(when);
			break;
		case 1:
			result = "昨天" + " " + formatTime(when);
			break;
		case 2:
			result = "前天" + " " + formatTime(when);
			break;
		default:
			result = formatShortDateTime(when);
			break;
		}
		return result;
	}

	/**
	 * 将分钟数转换为“小时:分钟”格式，不足一小时只返回分钟数
	 */
	public static String formatMinutes(int minute) {
		String result = "";
		// Minutes are not zero-padded: 125 gives hour 2 and minute 5 and returns "2:5", while 45
		// returns "45".
		int hour = minute / 60;
		minute = minute % 60;
		if (hour == 0)
			result = String.valueOf(minute);
		else
			result = hour + ":" + minute;
		return result;
	}

	public static String formatCurrentDate() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Date d = new Date(System.currentTimeMillis());
		return f.format(d);
	}

	public static String formatCurrentDateTime() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date(System.currentTimeMillis());
		return f.format(d);
	}

	public static String formatCurrentTimestamp() {
		// Fixed 17-digit form, so values from the same time zone sort in time order when compared
		// as plain strings.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date d = new Date(System.currentTimeMillis());
		return f.format(d);
	}
	
	public static String formatCurrentMinuteCompact() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA);
		Date d = new Date(System.currentTimeMillis());
		return f.format(d);
	}

	/**
	 * 格式化时间日期，精确到天 格式如：yyyy-MM-dd
	 */
	public static String formatDate(long timeMillis) {
		// Zero and negative times count as no value and give an empty string, as in the next two
		// methods.
		if (timeMillis <= 0) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(timeMillis));
	}

	/**
	 * 把时间转换为yyyy-MM-dd HH:mm
	 */
	public static String formatDateTimeEnglish(long timeMillis) {
		if (timeMillis <= 0) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		return format.format(new Date(timeMillis));
	}

	/**
	 * 把时间转换为yyyy/MM/dd HH:mm
	 */
	public static String formatDateSlashTime(long timeMillis) {
		if (timeMillis <= 0) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		return format.format(new Date(timeMillis));
	}

	/**
	 * 将毫秒转换成 "00:00:00"格式字符串
	 */
	public static String formatDuration(Long millisecond) {
		// 毫秒
		Integer ss = 1000;
		// 分
		Integer mi = ss * 60;
		// 小时
		Integer hh = mi * 60;
		// 天
		Integer dd = hh * 24;

		// 天
		Long day = millisecond / dd;
		// 小时
		Long hour = (millisecond - day * dd) / hh;
		// 分
		Long minute = (millisecond - day * dd - hour * hh) / mi;
		// 秒
		Long second = (millisecond - day * dd - hour * hh - minute * mi) / ss;
		// 毫秒
		Long milliSecond = millisecond - day * dd - hour * hh - minute * mi - second * ss;
		StringBuffer sb = new StringBuffer();
		// 如果天有时间，小时需要加上天的时间
		if (day > 0) {
			// Days are folded into hours, so the result has no day field. For example, 90061000 ms
			// is 1 day, 1 hour, 1 minute and 1 second, and formats as "25:01:01". Milliseconds are
			// dropped, and hours over 99 simply take more digits.
			hour += day * 24;
		}

		// 小时，必须存在
		if (hour > 0) {
			sb.append(padTwoDigits(hour) + ":");
		} else {
			// Zero needs the literal because padTwoDigits(0) returns "0"; a negative field also
			// ends up here as "00".
			sb.append("00:");
		}
		// 分
		if (minute > 0) {
			sb.append(padTwoDigits(minute) + ":");
		} else {
			sb.append("00:");
		}
		// 秒
		if (second > 0) {
			sb.append(padTwoDigits(second));
		} else {
			sb.append("00");
		}

		return sb.toString();
	}

	public interface DurationListener {
		/**
		 * Receives the three value-and-unit pairs produced by splitDurationUnits, largest unit
		 * first.
		 */
		void onDurationSplit(String firstValue, String firstUnit, String secondValue, String secondUnit, String thirdValue, String thirdUnit);
	}

	/**
	 * 将毫秒分解为三个时间单位（有天时为天、小时、分钟，否则为小时、分钟、秒），并通过回调返回
	 */
	public static void splitDurationUnits(Context context, Long millisecond,
			DurationListener durationListener) {
		// 毫秒
		Integer ss = 1000;
		// 分
		Integer mi = ss * 60;
		// 小时
		Integer hh = mi * 60;
		// 天
		Integer dd = hh * 24;

		// 天
		Long day = millisecond / dd;
		// 小时
		Long hour = (millisecond - day * dd) / hh;
		// 分
		Long minute = (millisecond - day * dd - hour * hh) / mi;
		// 秒
		Long second = (millisecond - day * dd - hour * hh - minute * mi) / ss;
		
		String firstValue = "Days", firstUnit = "Hours", secondValue = "00",
				secondUnit = "Mins", thirdValue = "00", thirdUnit = "Secs";
		// When a day is present, seconds are dropped: 90061000 ms gives 01 Days, 01 Hours, 01
		// Mins. Under a day, 3725000 ms gives 01 Hours, 02 Mins, 05 Secs. Both branches overwrite
		// every default set above.
		if (day > 0) {
			firstUnit = "Days";
			firstValue = padTwoDigits(day);
			secondUnit = "Hours";
			secondValue = hour > 0 ? padTwoDigits(hour) : "00";
			thirdUnit = "Mins";
			thirdValue = minute > 0 ? padTwoDigits(minute) : "00";
		} else {
			firstUnit = "Hours";
			firstValue = hour > 0 ? padTwoDigits(hour) : "00";
			secondUnit = "Mins";
			secondValue = minute > 0 ? padTwoDigits(minute) : "00";
			thirdUnit = "Secs";
			thirdValue = second > 0 ? padTwoDigits(second) : "00";
		}
		
		// The listener is called synchronously on the caller's thread; with a null listener the
		// split is computed and discarded.
		if (null != durationListener) {
			durationListener.onDurationSplit(firstValue, firstUnit,
					secondValue, secondUnit, thirdValue, thirdUnit);
		}
	}

	/**
	 * 如果是个位数，则在其前面补0
	 */
	private static String padTwoDigits(long origin) {
		String place = "0";
		// Only 1 to 9 gain a leading zero. 0 returns "0", negatives keep their sign without
		// padding, and values of 10 or more are returned as they are.
		if (origin >= 1 && origin <= 9) {
			return place + origin;
		}
		return String.valueOf(origin);
	}

	/**
	 * 将毫秒转换成带单位的格式字符串
	 */
	public static String formatDurationLocalized(Long millisecond, String dayUnit, String hourUnit, String minuteUnit, String secondUnit) {
		// 毫秒
		Integer ss = 1000;
		// 分
		Integer mi = ss * 60;
		// 小时
		Integer hh = mi * 60;
		// 天
		Integer dd = hh * 24;

		// 天
		Long day = millisecond / dd;
		// 小时
		Long hour = (millisecond - day * dd) / hh;
		// 分
		Long minute = (millisecond - day * dd - hour * hh) / mi;
		// 秒
		Long second = (millisecond - day * dd - hour * hh - minute * mi) / ss;
		// 毫秒
		Long milliSecond = millisecond - day * dd - hour * hh - minute * mi - second * ss;
		StringBuffer sb = new StringBuffer();
		
		// Only the two largest units are shown, starting at the first nonzero of day or hour, or
		// else at minutes. With units "h", "m" and "s", 3725000 ms gives "01h 02m" and 5000 ms
		// gives "00m 05s".
		if (day > 0) {
			sb.append(padTwoDigits(day) + dayUnit); // day
			if (hour > 0) {
				sb.append(" " + padTwoDigits(hour) + hourUnit); // day hour
			} else {
				sb.append(" " + "00" + hourUnit);
			}
		} else if (hour > 0) {
			sb.append(padTwoDigits(hour) + hourUnit); // hour
			if (minute > 0) {
				sb.append(" " + padTwoDigits(minute) + minuteUnit); // hour minute
			} else {
				sb.append(" " + "00" + minuteUnit);
			}
		} else {
			if (minute > 0) {
				sb.append(padTwoDigits(minute) + minuteUnit); // minute
			} else {
				sb.append("00" + minuteUnit);
			}

			if (second > 0) {
				sb.append(" " + padTwoDigits(second) + secondUnit); // minute second
			} else {
				sb.append(" " + "00" + secondUnit);
			}
		}

		return sb.toString();
	}
	
	/**
	 * 判断两个long型时间是不是在同一天，任一为负数时返回false
	 */
	public static boolean isSameDay(long millis, long millis2){
		if(millis < 0 || millis2 < 0){
			return false;
		}
		// Both calendars use the default time zone, so the same pair of instants can compare
		// differently on devices set to different zones.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(new Date(millis2));
		boolean isSameYear = calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
		boolean isSameMonth = isSameYear && calendar.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
		// Year, month and day of month must all match; comparing the day of month alone would call
		// the 5th of two different months the same day.
		return isSameMonth && calendar.get(Calendar.DATE) == calendar2.get(Calendar.DATE);
	}
}
