/*
 * Robolectric tests of the ads SDK with a plain Application. The first test covers the
 * per-platform wait time-outs saved through AdsSdk and how a sum time-out passed to NativeAds.load
 * caps them, read from the order of the listener's callbacks. The second covers the switch that
 * lets this package's Log write under the tag "Ads".
 */
package in.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsSdkTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Map<AdsConst.AdsPlatform, Long> timeouts(long facebook, long google) {
        Map<AdsConst.AdsPlatform, Long> map = new HashMap<>();
        map.put(AdsConst.AdsPlatform.facebook, facebook);
        map.put(AdsConst.AdsPlatform.google, google);
        return map;
    }

    /** Loads native ads from both platforms and returns what the listener heard. */
    private List<String> load(long sumTimeout) {
        final List<String> heard = new ArrayList<>();
        Map<AdsConst.AdsPlatform, String> ids = new HashMap<>();
        ids.put(AdsConst.AdsPlatform.google, "g-unit");
        ids.put(AdsConst.AdsPlatform.facebook, "fb-unit");
        NativeAds ads = new NativeAds(context, ids, 185, 280);
        // Each callback is written as one string, so a whole load can be compared as a single
        // ordered list.
        ads.setListener(new NativeAdsListener() {
            public void onOneStartLoad(String platform, String placementId, int timeoutLimit) {
                heard.add("start " + platform + " " + placementId + " " + timeoutLimit);
            }
            public void onOneLoadFial(String platform, String placementId, AdError error) {
                heard.add("fail " + platform + " " + error.getCode());
            }
            public void onLoadSuccess(String platform, String placementId) {
                heard.add("success " + platform);
            }
            public void onLoadFail(String platform, String placementId, AdError error) {
                heard.add("all failed");
            }
            public void onShowSuccess(String platform, String placementId) {
            }
            public void onClick(String platform) {
            }
            public void onClose(String platform) {
            }
        });
        ads.load(sumTimeout);
        // Right after load, no ad is ready in these tests.
        assertFalse(ads.isReady());
        return heard;
    }

    @Test
    public void waitTimeOutsPerPlatform() {
        AdsSdk.init(context, "app-id");
        // Saves 1500 for facebook, 2500 for google and a sum of 3000. The next call must keep all
        // three values. The first load then shows google starting with 2500 and facebook with
        // 1500, each failing with code 1001 before "all failed". A later load(2000) lowers
        // google's 2500 to 2000.
        AdsSdk.setWaitTimeOut(context, timeouts(1500L, 2500L), 3000L);
        // zero and negative values keep what was saved
        AdsSdk.setWaitTimeOut(context, timeouts(0L, -1L), 0L);

        // the saved sum time-out (3000) caps nothing here; the per-platform waits are used
        assertEquals("[start google g-unit 2500, fail google 1001, start facebook fb-unit 1500, fail facebook 1001, all failed]",
                load(-257L).toString());
        // a sum time-out given to load caps each platform's wait
        assertEquals("start google g-unit 2000", load(2000L).get(0));
    }

    @Test
    public void debugLogSwitch() {
        AdsSdk.setDebugLogEnable(false);
        // Log is this package's class, not android.util.Log, which is not imported. With logging
        // switched off, this line must leave nothing in ShadowLog.
        Log.e("load", "hidden");
        AdsSdk.setDebugLogEnable(true);
        Log.e("load", "shown");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        assertEquals(1, logs.size());
        // The test expects the tag and message joined with a dot and logged under the fixed tag
        // "Ads".
        assertTrue(logs.get(0).msg.equals("load.shown"));
    }
}
