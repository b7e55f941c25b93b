/*
 * Static entry points that start the Google Mobile Ads SDK, switch the logging flag held in Log,
 * and save per-platform wait timeouts as stored settings through Util.
 */
package in.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import java.util.Map;

public class AdsSdk {

    public static void init(Context context, String applicationId) {
        MobileAds.initialize(context, applicationId);
    }

    public static void setDebugLogEnable(boolean isLog) {
        Log.setDebugEnable(isLog);
    }

    /**
     * Only positive values are written, so a zero or negative entry keeps the timeout saved
     * earlier, and a null map saves nothing, not even the sum timeout.
     */
    public static void setWaitTimeOut(Context context, Map<AdsConst.AdsPlatform, Long> timeoutMap, Long sumTimeout) {
        if (timeoutMap == null) {
            return;
        }

        long fbTimeout = timeoutMap.get(AdsConst.AdsPlatform.facebook).longValue();
        if (fbTimeout > 0) {
            Util.setLong(context, "facebook_timeout", fbTimeout);
        }

        long ggTimeout = timeoutMap.get(AdsConst.AdsPlatform.google).longValue();
        if (ggTimeout > 0) {
            Util.setLong(context, "google_timeout", ggTimeout);
        }

        long avTimeout = timeoutMap.get(AdsConst.AdsPlatform.google).longValue();
        if (avTimeout > 0) {
            Util.setLong(context, "google_timeout", avTimeout);
        }

        if (sumTimeout > 0) {
            Util.setLong(context, "sum_timeout", sumTimeout);
        }
    }
}
