/*
 * Writes error-level messages under one fixed tag, each as the function name and message joined by
 * a dot, while a static flag that starts on is set.
 */
package in.ads;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Log {
    private static final String TAG = "Ads";
    private static boolean isLog = true;

    public static final boolean serverDebug = true;

    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * Formats the current time to the millisecond with one shared formatter.
     */
    public static String getDate() {
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    public static void e(String function, String message) {
        if (isLog) {
            android.util.Log.e(TAG, function + "." + message);
        }
    }

    public static void setDebugEnable(boolean enable) {
        isLog = enable;
    }
}
