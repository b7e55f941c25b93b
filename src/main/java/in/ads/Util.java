/*
 * Stores longs in the private "in_ads" preferences, where Ads looks up "sum_timeout" and
 * "<platform>_timeout". setLong uses apply, so getLong sees the value at once while the disk write
 * happens later.
 */
package in.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class Util {
    private static final String SP_NAME = "in_ads";

    public static void setLong(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }
}
